/*
 * Stand-in for the TaltaRa authn client library: signs a user in at the server's /authn/login and
 * returns the token. Wrong credentials end in the server's HTTP error.
 */
package com.taltara.service.authn.client;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class AuthnClient {

    private final String serviceName;
    private final String serverUrl;
    private final RestTemplate restTemplate;

    public AuthnClient(String serviceName, String serverUrl, ClientHttpRequestFactory requestFactory) {
        this.serviceName = serviceName;
        this.serverUrl = serverUrl;
        this.restTemplate = new RestTemplate(requestFactory);
    }

    /**
     * Returns the token for the user's email and password.
     */
    public String login(String email, String password) {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("email", email);
        credentials.put("password", password);
        credentials.put("service", serviceName);
        Map<?, ?> answer = restTemplate.postForObject(serverUrl + "/authn/login", credentials, Map.class);
        return (String) answer.get("token");
    }
}
