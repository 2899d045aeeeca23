/*
 * Stand-in for the TaltaRa authn client library's REST client: signs in through the AuthnClient
 * when constructed, then sends JSON requests to serverUrl with the token as a bearer header.
 */
package com.taltara.service.authn.client;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UserCredentialsCanRestClient {

    private final String serverUrl;
    private final String token;
    private final RestTemplate restTemplate;

    public UserCredentialsCanRestClient(AuthnClient authnClient, String serviceName, String serverUrl,
                                        String username, String password, ClientHttpRequestFactory requestFactory) {
        this.serverUrl = serverUrl;
        this.restTemplate = new RestTemplate(requestFactory);
        this.token = authnClient.login(username, password);
    }

    public <T> T get(String path, Class<T> responseType) {
        return exchange(HttpMethod.GET, path, null, responseType);
    }

    public <T> T post(String path, Object body, Class<T> responseType) {
        return exchange(HttpMethod.POST, path, body, responseType);
    }

    private <T> T exchange(HttpMethod method, String path, Object body, Class<T> responseType) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        return restTemplate.exchange(serverUrl + path, method, new HttpEntity<>(body, headers), responseType).getBody();
    }
}
