/*
 * Immutable login, password and server URI. The constructor parses the URI right away so that host
 * and port are ready for matching request URIs, and it turns a malformed URI into a
 * ResourceLoadingException that keeps the cause.
 */
package com.dalverix.proxy.client;

import com.dalverix.proxy.context.ResourceLoadingException;

import java.net.MalformedURLException;
import java.net.URL;

public class ServerConnectionParameters {

    private final String login;
    private final String password;
    private final String serverUri;
    private final String host;
    private final int port;

    public ServerConnectionParameters(String login, String password, String serverUri) throws ResourceLoadingException {
        this.login = login;
        this.password = password;
        this.serverUri = serverUri;
        URL url;
        try {
            url = new URL(serverUri);
            host = url.getHost();
            port = url.getPort();
        } catch (MalformedURLException e) {
            throw new ResourceLoadingException(String.format("Error parsing server uri %s", serverUri), e);
        }
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServerUri() {
        return serverUri;
    }
}
