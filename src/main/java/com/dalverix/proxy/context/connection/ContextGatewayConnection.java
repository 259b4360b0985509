/*
 * One project's context connection over the CMS gateway. connect asks the client factory for a
 * client and installs it in an atomic reference; only the call that finds the reference empty
 * actually connects. Callbacks on the channel handler then mark the connection active or inactive
 * and serve page and resource requests. Each request is loaded through the web resources facade
 * with this project's credentials and answered on the same client with an upload, or with an error
 * response if loading fails. Every state change is recorded in a ten-entry rolling log, which
 * getLog returns newest first.
 */
package com.dalverix.proxy.context.connection;

import com.google.common.collect.Lists;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.command.BaseCommand;
import com.dalverix.cms.gateway.client.command.CommandChannelHandler;
import com.dalverix.cms.gateway.client.command.ErrorResponse;
import com.dalverix.cms.gateway.client.command.GetHtmlCommand;
import com.dalverix.cms.gateway.client.command.GetResourceCommand;
import com.dalverix.cms.gateway.client.upload.FileUpload;
import com.dalverix.cms.gateway.client.upload.HtmlUpload;
import com.dalverix.dto.LogEntry;
import com.dalverix.proxy.context.ResourceStream;
import com.dalverix.proxy.context.WebResourcesFacade;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContextGatewayConnection implements ContextConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextGatewayConnection.class);

    private final CmsGatewayClientSettings clientSettings;
	private final WebResourcesFacade resourcesFacade;
	private final GatewayClientFactory clientFactory;
	/**
	 * Null means not connected. compareAndSet on this reference decides which connect call
	 * proceeds, and which disconnect clears it.
	 */
	private final AtomicReference<CmsGatewayClient> clientContainer = new AtomicReference<CmsGatewayClient>();
	/**
	 * Holds only the last ten entries, the oldest being dropped when full; the wrapper
	 * synchronizes adds and the copy taken in getLog.
	 */
	private final Collection<LogEntry> logBuffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(10));

	/**
	 * Written only by the handler's connect and disconnect callbacks; volatile so that readers on
	 * other threads see the latest value.
	 */
	private volatile boolean active = false;

	ContextGatewayConnection(CmsGatewayClientSettings clientSettings,
			WebResourcesFacade resourcesFacade,
			GatewayClientFactory clientFactory) {
		this.clientFactory = clientFactory;
		this.resourcesFacade = resourcesFacade;
		this.clientSettings = clientSettings;
	}

	@Override
	public void connect() throws CmsGatewayClientException {
		// The client is created before the compareAndSet. If another client is already installed,
		// this one is never connected and the call only logs.
		CmsGatewayClient client = clientFactory.createClient(clientSettings);
		boolean clientCreated = clientContainer.compareAndSet(null, client);
		if (clientCreated) {
			try {
				LOGGER.info(
						"Connecting to the command channel for project '{}'. May take some time",
						clientSettings.getProjectId());
				logBuffer.add(LogEntry.info("Connecting to the command channel. May take some time"));
				// Active becomes true only when the handler's onConnect fires, not when this call
				// returns.
				client.connect(new ResourceLoadingHandler());
			} catch (CmsGatewayClientException e) {
				LOGGER.error("Failed to establish connection: ", e);
				logBuffer.add(LogEntry.error("Failed to establish connection: ", e));
				// Clearing the installed client lets a later connect install a fresh one; the
				// exception is then rethrown to the caller.
				disconnectSilently();
				throw e;
			}
		} else {
			LOGGER.warn("Attempt to connect while already connected, project '{}'.", clientSettings.getProjectId());
			logBuffer.add(LogEntry.info("Already connected to the command channel"));
		}
	}

	private void loadHtml(GetHtmlCommand command) {

		try {
			ResourceStream stream = resourcesFacade.loadSubmittedPage(
					clientSettings.getProjectId(), clientSettings.getUserId(),
					clientSettings.getUserSecret(), command.getUri());
			HtmlUpload response = new HtmlUpload(command);
			response.setBaseUrl(stream.getBaseUrl());
			// The whole page body is read into a string using the encoding reported by the stream.
			response.setBody(IOUtils.toString(stream.getContentStream(),
					stream.getEncoding()));
			sendResponse(command, response);
		} catch (Exception e) {
			LOGGER.error("Failed to load '{}':", command.getUri(), e);
			sendError(command, String.format("Could not load html. %1$s", e));
		}
	}

	private void loadResource(GetResourceCommand command) {
		try {
			ResourceStream stream = resourcesFacade
					.loadResource(clientSettings.getProjectId(),
							clientSettings.getUserId(),
							clientSettings.getUserSecret(), command.getUri());
			FileUpload response = new FileUpload(command);
			response.setContentStream(stream.getContentStream());
			response.setContentType(stream.getContentType(), null);
			sendResponse(command, response);
		} catch (Exception e) {
			LOGGER.error("Failed to load '{}':", command.getUri(), e);
			sendError(command, String.format("Could not load resource. %1$s", e));
		}
	}

	private void sendResponse(BaseCommand command, FileUpload response) {
		try {
			LOGGER.debug("Send response '{}'", command);
			// Sends on whichever client is installed now. A send failure is logged only, and
			// nothing further is reported to the gateway.
			clientContainer.get().send(response);
		} catch (CmsGatewayClientException | IOException e) {
			LOGGER.error("Failed to send response for command '{}' :", command,
					e);
		}
	}

	private void sendError(BaseCommand command, String message) {
		LOGGER.debug("Send error '{}', command {}", message, command);
		ErrorResponse error = new ErrorResponse(command);
		error.addErrorMessage(message);
		clientContainer.get().send(error);
	}

	private void disconnectSilently() {
		try {
			disconnect();
		} catch (IOException e) {
			LOGGER.warn("Error while disconnecting client:", e);
		}
	}

	@Override
	public void disconnect() throws IOException {
		// With no client installed, the call only logs. Otherwise it closes the client, and an
		// IOException from close propagates after the reference is cleared.
		CmsGatewayClient client = clientContainer.get();
		if (client == null) {
			LOGGER.warn(
					"Attempt to disconnect. Channel hasn't connected yet or already disconnected: project '{}'.",
					clientSettings.getProjectId());
			logBuffer
					.add(LogEntry
							.info("Attempt to disconnect. Channel hasn't connected yet or already disconnected: project '"
									+ clientSettings.getProjectId() + "'."));
		} else {
			LOGGER.warn("Close the command channel for project '{}'",
					clientSettings.getProjectId());
			logBuffer.add(LogEntry.info("Close the command channel for project "
					+ clientSettings.getProjectId()));
			try {
				client.close();
			} finally {
				// The reference is cleared only if it still holds the client just closed, so a
				// client installed by a concurrent connect is kept.
				clientContainer.compareAndSet(client, null);
			}
		}
	}

	private final class ResourceLoadingHandler implements
			CommandChannelHandler {

		@Override
		public void onConnect() {
			LOGGER.info(
					"Connected to the command channel for project '{}'.",
					clientSettings.getProjectId());
			logBuffer.add(LogEntry.info("Connected to the command channel"));
			active = true;
		}

		@Override
		public void onDisconnect() {
			LOGGER.info("Disconnected from the command channel for project '{}'.",
					clientSettings.getProjectId());
			logBuffer.add(LogEntry.info("Disconnected from the command channel"));
			active = false;
			// After active is cleared, the client is also closed and removed, so the next connect,
			// such as the one ContextGateway makes for an inactive connection, installs a new
			// client.
			disconnectSilently();
		}

		@Override
		public void onError(Throwable throwable) {
			LOGGER.error("Error during communication over command channel: ",
					throwable);
			logBuffer.add(LogEntry.error("Error: ", throwable));
		}

		@Override
		public void onGetHtmlCommand(GetHtmlCommand command) {
			LOGGER.info("Got GetHtmlCommand command '{}'", command);
			loadHtml(command);
		}

		@Override
		public void onGetResourceCommand(GetResourceCommand command) {
			LOGGER.debug("Got GetResourceCommand command '{}'", command);
			loadResource(command);
		}

	}

	@Override
	public String getProjectId() {
		return clientSettings.getProjectId();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public List<LogEntry> getLog() {
		// The buffer yields oldest first, and the copy is reversed: entries added as a, b, c come
		// back as [c, b, a].
		return Lists.reverse(Lists.newArrayList(logBuffer));
	}
}
