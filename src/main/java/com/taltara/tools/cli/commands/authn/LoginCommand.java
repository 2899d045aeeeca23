/*
 * Signs a user into a TaltaRa account, the first step of the welcome message. loginCmd takes the
 * authentication server from configuration or the connected server (can.service.serverUrl) and
 * builds a credential-based client, which signs in when constructed. Only then are the user, the
 * password, the connected server and the client set in ShellContext, so a failed sign-in changes
 * nothing.
 */
package com.taltara.tools.cli.commands.authn;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.authn.client.AuthnClient;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.tools.cli.shell.ShellContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class LoginCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(LoginCommand.class);

    @Value("${service.name}")
    private final String serviceName = null;

    @Value("${can.service.serverUrl}")
    private final String serverUrl = null;

    @Value("${can.service.authn.serverUrl:#{null}}")
    private final String authnServerUrl = null;
    //**************************************************************************
    // Preserved classes
    //**************************************************************************
    private ClientHttpRequestFactory requestFactory;

    //**************************************************************************
    // Singleton objects
    //**************************************************************************
    private ShellContext context;
    /**
     * Overwritten on each run with the resolved URL.
     */
    private String authnServer;

    @Autowired
    public LoginCommand(ShellContext context, ClientHttpRequestFactory requestFactory) {
        this.context = context;
        this.requestFactory = requestFactory;
    }

    //**************************************************************************
    // Shell commands
    //**************************************************************************

    @CliCommand(value = {"login"}, help = "Log into your TaltaRa account.")
    public void loginCmd(@CliOption(key = "email", mandatory = true, help = "Email of your TaltaRa account.") String email,
                         @CliOption(key = "password", mandatory = true, help = "Password of your TaltaRa account.") String password) {
        try {
            MDC.put("requestId", UriTool.randomId());

            // obtain refresh token from the configured authn server, falling back to the connected server
            if (authnServerUrl != null) {
                authnServer = authnServerUrl;
                System.out.println("Obtaining refresh token from " + authnServerUrl);
            } else {
                authnServer = serverUrl;
            }

            // Signs in here; a wrong password or an unreachable server throws before the context
            // is touched.
            UserCredentialsCanRestClient canRestClient = new UserCredentialsCanRestClient(new AuthnClient(serviceName, authnServer, requestFactory),
                    serviceName, serverUrl, email, password, requestFactory);

            context.setLoggedUser(email);
            context.setUserPassword(password);
            context.setConnectedServer(serverUrl);
            context.setCanRestClient(canRestClient);
            System.out.println("Logged in as " + email + " at " + serverUrl);

        } catch (Exception ex) {
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
        }
    }
}
