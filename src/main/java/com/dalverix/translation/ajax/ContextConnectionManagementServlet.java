/*
 * POST endpoint that opens or closes the context connection of one project. It looks up the
 * connection by projectId, then calls connect if active is true and disconnect otherwise. An
 * unknown project is answered with 400 and a message naming it.
 */
package com.dalverix.translation.ajax;

import com.google.common.base.Optional;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.proxy.context.connection.ContextConnection;
import com.dalverix.proxy.context.connection.ContextConnectionManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods={"POST"}, paths="/services/dalverix/context/connections")
public class ContextConnectionManagementServlet extends SlingAllMethodsServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(ContextConnectionManagementServlet.class);

	@Reference
	private ContextConnectionManager connectionManager;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException,
			IOException {
		String projectId = request.getParameter("projectId");
		// Boolean.valueOf gives true only for "true" in any letter case. A missing or other value
		// is false, so a request without active disconnects.
		boolean active = Boolean.valueOf(request.getParameter("active"));
		Optional<ContextConnection> connectionOptional = connectionManager.getConnection(projectId);
		if (connectionOptional.isPresent()) {
			ContextConnection connection = connectionOptional.get();
			if (active) {
				try {
					connection.connect();
				} catch (CmsGatewayClientException e) {
					LOGGER.error("Failed to open context connection for project {}:", projectId, e);
					// The connect failure is logged and rethrown, so the request fails instead of
					// reporting success.
					throw new ServletException("Failed to open context connection", e);
				}
			} else {
				connection.disconnect();
			}
		} else {
			LOGGER.warn("Connection for project {} could not be found:", projectId);
			// No connection was found, so neither connect nor disconnect runs and the request is
			// answered with 400.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Connection for project %s does not exist", projectId));
		}
	}

	protected void bindConnectionManager(ContextConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	protected void unbindConnectionManager(ContextConnectionManager manager) {
		if (connectionManager == manager) {
			connectionManager = null;
		}
	}
}
