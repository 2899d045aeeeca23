/*
 * Creates a project on the server and makes it the current one. createProjectCmd builds a
 * ProjectClient on the shell's shared REST client and creates the project. It then hands the new
 * id to OpenProjectCommand, which fetches the project again with its own client and updates the
 * context. The command is offered once a server is connected and a user is logged in.
 */
package com.taltara.tools.cli.commands.project;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.tools.cli.shell.ShellContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class CreateProjectCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(CreateProjectCommand.class);
    //**************************************************************************
    // Preserved classes
    //**************************************************************************
    protected ProjectClient projectClient;
    //**************************************************************************
    // Singleton objects
    //**************************************************************************
    private ShellContext context;
    /**
     * Injected so that creation can reuse the open step, including its reset of the current dump.
     */
    private OpenProjectCommand openProjectCommand;

    @Autowired
    public CreateProjectCommand(ShellContext context, OpenProjectCommand openProjectCommand) {
        this.context = context;
        this.openProjectCommand = openProjectCommand;
    }

    //**************************************************************************
    // Shell commands
    //**************************************************************************

    @CliAvailabilityIndicator({ "createProject" })
    public boolean isCommandAvailable() {
        return (context.getConnectedServer() != null && context.getLoggedUser() != null);
    }

    @CliCommand(value = {"createProject"}, help = "Creates a new project and set as current.")
    public void createProjectCmd(@CliOption(key = "title", mandatory = true, help = "Provide a title for a new project. Use quotes symbols (\"sample project\") if title contains space characters.") String title,
                                 @CliOption(key = "desc", mandatory = false, help = "Description of new project.") String description) {
        try {
            MDC.put("requestId", UriTool.randomId());
            // A new client is built on every run from the context's REST client, so it follows
            // whatever server and user are currently set there.
            projectClient = new ProjectClient(context.getCanRestClient());
            ProjectDTO project = projectClient.createProject(title, description);
            System.out.println("Created project " + project.getId());

            // open the created project
            openProjectCommand.openProjectCmd(project.getId());

            // This runs even when the open step failed, so the new project becomes current either
            // way.
            context.setCurrentProject(project.getId());

        } catch (Exception ex) {
            // Passing ex as the last argument makes SLF4J log the stack trace as well as the
            // message.
            logger.error("Error message={}", ex.getMessage(), ex);
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
        }
    }
}
