/*
 * Opens a project by id and records it as the shell's current project. openProjectCmd takes the
 * authentication and project servers from configuration or the connected server and builds a
 * credential-based client. It fetches the project to confirm the id and show its title, clears any
 * selected dump, and then sets the project in ShellContext. CreateProjectCommand calls the same
 * method after creating a project, so changes here affect both commands.
 */
package com.taltara.tools.cli.commands.project;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.authn.client.AuthnClient;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.tools.cli.shell.ShellContext;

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
public class OpenProjectCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(OpenProjectCommand.class);

    @Value("${service.name}")
    private final String serviceName = null;

    /**
     * An unset property resolves to null through the #{null} default, which selects the connected
     * server as the fallback; authnServerUrl works the same way.
     */
    @Value("${can.service.project.serverUrl:#{null}}")
    private final String projectServerUrl = null;

    @Value("${can.service.authn.serverUrl:#{null}}")
    private final String authnServerUrl = null;
    //**************************************************************************
    // Preserved classes
    //**************************************************************************
    private ClientHttpRequestFactory requestFactory;
    protected ProjectClient projectClient;

    //**************************************************************************
    // Singleton objects
    //**************************************************************************
    private ShellContext context;
    /**
     * Overwritten on each run with the resolved URLs.
     */
    private String authnServer;
    private String projectServer;

    @Autowired
    public OpenProjectCommand(ShellContext context, ClientHttpRequestFactory requestFactory) {
        this.context = context;
        this.requestFactory = requestFactory;
    }

    //**************************************************************************
    // Shell commands
    //**************************************************************************

    @CliAvailabilityIndicator({ "openProject" })
    public boolean isCommandAvailable() {
        // Requires a connected server for the fallback URL and a logged user for the credentials.
        return (context.getConnectedServer() != null && context.getLoggedUser() != null);
    }

    @CliCommand(value = {"openProject"}, help = "Open a project and set as current.")
    public void openProjectCmd(@CliOption(key = "project", mandatory = true, help = "ProjectId of TaltaRa project which will be opened to be managed.") String projectId) {
        try {
            MDC.put("requestId", UriTool.randomId());


            // obtain refresh token from the configured authn server, falling back to the connected server
            if (authnServerUrl != null) {
                authnServer = authnServerUrl;
                System.out.println("Obtaining refresh token from " + authnServerUrl);
            } else {
                authnServer = context.getConnectedServer();
            }

            // obtain project from the configured project server, falling back to the connected server
            if (projectServerUrl != null) {
                projectServer = projectServerUrl;
                System.out.println("Obtaining projects from " + projectServerUrl + "\n");
            } else {
                projectServer = context.getConnectedServer();
            }

            // The client signs in at authnServer with the context's user and password and sends
            // project requests to projectServer.
            UserCredentialsCanRestClient canRestClient = new UserCredentialsCanRestClient(new AuthnClient(serviceName, authnServer, requestFactory),
                    serviceName, projectServer,
                    context.getLoggedUser(), context.getUserPassword(), requestFactory);

            projectClient = new ProjectClient(canRestClient);

            // If this call throws, control jumps to the catch block before the context updates
            // below, so the previous project and dump stay selected.
            ProjectDTO projectDTO = projectClient.getProject(projectId);

            System.out.println("Project " + projectId + " (" + projectDTO.getTitle() + ") successfully opened\n" );

            // Any open project clears the dump, even when the same id is opened again; with no
            // project open, the dump is left as it is.
            if (context.getCurrentProject() != null) {
                // remove currently selected dump because it does not exist
                // in the project that is about to be open
                context.setCurrentDump(null);
            }

            // Set last, so the current project changes only after the project was fetched.
            context.setCurrentProject(projectId);

        } catch (Exception ex) {
            // Only the message is logged; callers such as CreateProjectCommand get no exception
            // back.
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
        }
    }
}
