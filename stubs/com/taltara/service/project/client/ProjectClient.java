/*
 * Stand-in for the TaltaRa project client library: the project requests that the shell sends
 * through the signed-in REST client.
 */
package com.taltara.service.project.client;

import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.service.project.rest.dto.MembershipDTO;
import com.taltara.service.project.rest.dto.ProjectDTO;

import java.util.Arrays;
import java.util.List;

public class ProjectClient {

    private final UserCredentialsCanRestClient canRestClient;

    public ProjectClient(UserCredentialsCanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    /**
     * The projects that the signed-in user is a member of.
     */
    public List<ProjectDTO> getProjects() {
        return Arrays.asList(canRestClient.get("/projects", ProjectDTO[].class));
    }

    public ProjectDTO getProject(String projectId) {
        return canRestClient.get("/projects/" + projectId, ProjectDTO.class);
    }

    /**
     * The signed-in user's membership in the project.
     */
    public MembershipDTO getMembershipInProject(String projectId) {
        return canRestClient.get("/projects/" + projectId + "/membership", MembershipDTO.class);
    }

    public ProjectDTO createProject(String title, String description) {
        ProjectDTO project = new ProjectDTO();
        project.setTitle(title);
        project.setDescription(description);
        return canRestClient.post("/projects", project, ProjectDTO.class);
    }
}
