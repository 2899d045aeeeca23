/*
 * Lists the projects the logged-in user can access, with the user's role in each and, on request,
 * more details. listProjectsCmd takes the authentication and project server URLs from
 * configuration, or else from the connected server. It builds a credential-based REST client from
 * them and passes a ProjectClient to listProjects, which assembles the text through listProject
 * and listProjectVerbose. Nothing is printed until the whole listing is built, so a request that
 * fails partway leaves only the logged error.
 */
package com.taltara.tools.cli.commands.project;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.authn.client.AuthnClient;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.MembershipDTO;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.service.project.rest.dto.Role;
import com.taltara.tools.cli.shell.ShellContext;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class ListProjectsCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(ListProjectsCommand.class);

    @Value("${service.name}")
    private final String serviceName = null;

    /**
     * The #{null} default leaves this null when the property is unset, which makes listProjectsCmd
     * fall back to the connected server; the same holds for authnServerUrl.
     */
    @Value("${can.service.project.serverUrl:#{null}}")
    private final String projectServerUrl = null;

    @Value("${can.service.authn.serverUrl:#{null}}")
    private final String authnServerUrl = null;
    //**************************************************************************
    // Preserved classes
    //**************************************************************************
    private ClientHttpRequestFactory requestFactory;
    /**
     * Replaced on every run with a client bound to the freshly resolved servers.
     */
    protected ProjectClient projectClient;

    //**************************************************************************
    // Singleton objects
    //**************************************************************************
    private ShellContext context;
    /**
     * Resolved server URLs, overwritten at the start of each run before the client is built.
     */
    private String authnServer;
    private String projectServer;

    @Autowired
    public ListProjectsCommand(ShellContext context, ClientHttpRequestFactory requestFactory) {
        this.context = context;
        this.requestFactory = requestFactory;
    }

    //**************************************************************************
    // Shell commands
    //**************************************************************************

    @CliAvailabilityIndicator({ "listProjects" })
    public boolean isCommandAvailable() {
        // Listing needs the connected server as the fallback URL and the logged user's
        // credentials.
        return (context.getConnectedServer() != null && context.getLoggedUser() != null);
    }

    @CliCommand(value = {"listProjects"}, help = "List all projects available to a current user.")
    public void listProjectsCmd(@CliOption(key = "verbose", mandatory = false, specifiedDefaultValue = "true", help = "Verbose option, for more detailed output.") Boolean verbose) {
        try {
            MDC.put("requestId", UriTool.randomId());

            // obtain refresh token from the configured authn server, falling back to the connected server
            if (authnServerUrl != null) {
                authnServer = authnServerUrl;
                System.out.println("\nObtaining refresh token from " + authnServerUrl);
            } else {
                authnServer = context.getConnectedServer();
            }

            // obtain projects from the configured project server, falling back to the connected server
            if (projectServerUrl != null) {
                projectServer = projectServerUrl;
                System.out.println("Obtaining projects from " + projectServerUrl + "\n");
            } else {
                projectServer = context.getConnectedServer();
            }

            // Authentication goes to authnServer and project requests go to projectServer, using
            // the user name and password kept in the context. This lets a configured URL point at
            // a server other than the connected one.
            UserCredentialsCanRestClient canRestClient = new UserCredentialsCanRestClient(new AuthnClient(serviceName, authnServer, requestFactory),
                    serviceName, projectServer,
                    context.getLoggedUser(), context.getUserPassword(), requestFactory);

            projectClient = new ProjectClient(canRestClient);

            System.out.println(listProjects(projectClient, verbose));
        } catch (Exception ex) {
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
        }
    }

    //**************************************************************************
    // Internal methods
    //**************************************************************************

    public String listProjects(ProjectClient projectClient, Boolean verbose) throws IOException {
        StringBuilder output = new StringBuilder();
        // One request lists the projects, then one more request per project fetches the user's
        // membership to get the role.
        List<ProjectDTO> projects = projectClient.getProjects();



        if (projects.size() == 0) {
            output.append("There are no projects available to " + context.getLoggedUser() + "\n\n");
        } else {
            output.append("Listing available projects for " + context.getLoggedUser() + "...\n\n");

            // The index is kept so the separator after the last entry can be skipped.
            for(int i=0; i < projects.size(); i++) {

                ProjectDTO project = projects.get(i);

                MembershipDTO membership = projectClient.getMembershipInProject(project.getId());
                    output.append(listProject(project, membership));

                // Both null and false end the entry with a single newline; true appends the
                // verbose block, which already ends in one.
                if (verbose != null) {
                    if (verbose) {
                        output.append(listProjectVerbose(project));
                    } else {
                        output.append("\n");
                    }
                }else {
                    output.append("\n");
                }

                // A blank line separates entries but none follows the last. With two non-verbose
                // projects, the first entry is followed by "\n\n" and the second ends with a
                // single "\n".
                if (i < projects.size()-1) {
                    output.append("\n");
                }
            }

        }
        return output.toString();
    }

    /**
     * Returns the id line plus indented title and role lines, with no trailing newline, leaving
     * the line ending to listProjects.
     */
    public String listProject(ProjectDTO project, MembershipDTO membership) throws IOException {
        StringBuilder output = new StringBuilder();

        Role role = membership.getRole();
        output.append(project.getId());
        output.append("\n\tTitle: " + project.getTitle());
        // The role is printed from its toString in lower case, and the same is done for the status
        // in the verbose block.
        output.append("\n\tRole: " + role.toString().toLowerCase());

        return output.toString();
    }

    /**
     * The description is skipped when null; the other fields are always written, with dates in
     * Jackson's ISO 8601 format. The block ends with a newline because listProjects adds none
     * after a verbose entry.
     */
    public String listProjectVerbose(ProjectDTO project) {
        StringBuilder output = new StringBuilder();
        if (project.getDescription() != null) {
            output.append("\n\tDescription: " + project.getDescription());
        }
        output.append("\n\tStatus: " + project.getStatus().toString().toLowerCase());
        output.append("\n\tCreated at: " + new ISO8601DateFormat().format(project.getCreatedAt()));
        output.append("\n\tModified at: " + new ISO8601DateFormat().format(project.getModifiedAt()));
        output.append("\n\tIs demo: " + project.isDemo());
        output.append("\n\tIs public: " + project.isPublic() + "\n");

        return output.toString();
    }
}
