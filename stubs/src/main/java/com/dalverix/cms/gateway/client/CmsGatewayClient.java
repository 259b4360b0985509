// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client;

import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.cms.gateway.client.command.CommandChannelHandler;
import com.dalverix.cms.gateway.client.command.ErrorResponse;
import com.dalverix.cms.gateway.client.upload.FileUpload;
import com.dalverix.cms.gateway.client.upload.HtmlUpload;
import com.dalverix.stub.ContextHub;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One project's connection to the context gateway. In the stand-in the gateway is
 * {@link ContextHub}, in the same process: connect checks the credentials and registers the
 * handler there, the hub sends it commands (on the command executor), and send hands the answers
 * back to the hub.
 */
public class CmsGatewayClient {

    private final String projectId;
    private final Authenticator authenticator;
    private final Closeable uploadChannelTransport;
    private final Executor commandExecutor;
    private CommandChannelHandler handler;
    private final AtomicBoolean connected = new AtomicBoolean();

    CmsGatewayClient(String projectId, Authenticator authenticator, Closeable uploadChannelTransport,
            Executor commandExecutor) {
        this.projectId = projectId;
        this.authenticator = authenticator;
        this.uploadChannelTransport = uploadChannelTransport;
        this.commandExecutor = commandExecutor;
    }

    public void connect(CommandChannelHandler handler) throws CmsGatewayClientException {
        ContextHub.authenticate(projectId, authenticator.getUserId(), authenticator.getUserSecret());
        this.handler = handler;
        connected.set(true);
        handler.onConnect();
        ContextHub.register(this, projectId, handler, commandExecutor);
    }

    public void send(FileUpload upload) throws CmsGatewayClientException, IOException {
        if (!connected.get()) {
            throw new CmsGatewayClientException("Not connected to the command channel");
        }
        if (upload instanceof HtmlUpload) {
            ContextHub.htmlReceived(projectId, (HtmlUpload) upload);
        } else {
            ContextHub.resourceReceived(projectId, upload);
        }
    }

    public void send(ErrorResponse errorResponse) {
        try {
            ContextHub.errorReceived(projectId, errorResponse);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Closing a connected client unregisters it and calls the handler's onDisconnect once; closing
     * again, or closing a client that never connected, does nothing more.
     */
    public void close() throws IOException {
        if (uploadChannelTransport != null) {
            uploadChannelTransport.close();
        }
        if (connected.compareAndSet(true, false)) {
            ContextHub.unregister(this);
            handler.onDisconnect();
        }
    }
}
