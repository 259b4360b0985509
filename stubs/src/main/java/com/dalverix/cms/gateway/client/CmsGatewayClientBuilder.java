// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client;

import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.cms.gateway.client.internal.CommandChannelTransport;

import java.io.Closeable;
import java.util.concurrent.Executor;

/**
 * Builds a gateway client. Endpoints, token type and transports are accepted but the stand-in's
 * client talks to the in-process service only.
 */
public class CmsGatewayClientBuilder {

    private String projectId;
    private Authenticator authenticator;
    private Closeable uploadChannelTransport;
    private Executor commandExecutor;

    public static CmsGatewayClientBuilder create() {
        return new CmsGatewayClientBuilder();
    }

    public CmsGatewayClientBuilder setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public CmsGatewayClientBuilder setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
        return this;
    }

    public CmsGatewayClientBuilder setTokenType(String tokenType) {
        return this;
    }

    public CmsGatewayClientBuilder setCommandChannelEndpoint(String url) {
        return this;
    }

    public CmsGatewayClientBuilder setUploadChannelEndpoint(String url) {
        return this;
    }

    /** Receives the project's CloseableHttpAsyncClient (httpasyncclient is not on the stand-in's class path). */
    public CmsGatewayClientBuilder setUploadChannelTransport(Closeable httpClient) {
        this.uploadChannelTransport = httpClient;
        return this;
    }

    public CmsGatewayClientBuilder setCommandChannelTransport(CommandChannelTransport transport) {
        return this;
    }

    public CmsGatewayClientBuilder setCommandExecutor(Executor executor) {
        this.commandExecutor = executor;
        return this;
    }

    public CmsGatewayClient build() {
        return new CmsGatewayClient(projectId, authenticator, uploadChannelTransport, commandExecutor);
    }
}
