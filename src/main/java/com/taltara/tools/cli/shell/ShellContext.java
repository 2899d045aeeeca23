/*
 * Holds the mutable state of one shell session as a Spring singleton bean: the credentials, the
 * server URL, the REST client, the local dump directory and the selected project and dump.
 * Commands set it through setters, while the prompt and the path helpers read it. Every field
 * starts null until it is set.
 */
package com.taltara.tools.cli.shell;

import com.taltara.service.authn.client.UserCredentialsCanRestClient;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class ShellContext {

    private String loggedUser = null;
    private String userPassword = null;
    private String connectedServer = null;
    private String dumpDirectory = null;
    private String currentDump = null;
    private String currentProject = null;
    /**
     * The shared client instance handed to commands; it is null until set.
     */
    private UserCredentialsCanRestClient canRestClient = null;


    public String getLoggedUser() {
        return loggedUser;
    }
    public String getLoggedUsername() {
        // Requires a non-null loggedUser. A value containing @ is cut at the first @, so u@d
        // yields u.
        if (this.loggedUser.contains("@")) {
            return loggedUser.split("@")[0];
        }
        return this.loggedUser;
    }

    public void setLoggedUser(String loggedUser) {
        this.loggedUser = loggedUser;
    }

    public String getUserPassword() { return userPassword; }

    public void setUserPassword(String userPassword) { this.userPassword = userPassword; }


    public String getConnectedServer() {
        return connectedServer;
    }
    public String getConnectedServerRelativeUrl() {
        if (this.connectedServer.contains("https")) {
            return this.connectedServer.replace("https://","");
        }
        return this.connectedServer.replace("http://","");
    }

    public void setConnectedServer(String connectedServer) {
        this.connectedServer = connectedServer;
    }

    public String getDumpDirectory() { return dumpDirectory; }

    public void setDumpDirectory(String dumpDirectory) { this.dumpDirectory = dumpDirectory; }

    public String getCurrentDump() {
        return currentDump;
    }

    public void setCurrentDump(String currentDump) {
        this.currentDump = currentDump;
    }

    public String getCurrentProject() {
        return currentProject;
    }

    public void setCurrentProject(String currentProject) {
        this.currentProject = currentProject;
    }

    public UserCredentialsCanRestClient getCanRestClient() {
        return canRestClient;
    }

    public void setCanRestClient(UserCredentialsCanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    public String getProjectPath() {
        // Joins the parts with the platform separator. A null field is appended as the text null,
        // so set the dump directory and project first; for example, /d and p give /d/p on Unix.
        return this.getDumpDirectory() + File.separator + this.getCurrentProject();
    }

    public String getDumpPath() {
        // Extends the project path with the dump name, so /d, p and x give /d/p/x.
        return this.getDumpDirectory() + File.separator + this.getCurrentProject() + File.separator + this.getCurrentDump();
    }

}
