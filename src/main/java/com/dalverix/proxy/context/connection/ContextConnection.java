/*
 * Contract for one project's connection: opening and closing it, reporting its project id and
 * whether it is live, and returning its recent log entries.
 */
package com.dalverix.proxy.context.connection;

import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.dto.LogEntry;

import java.io.IOException;
import java.util.List;

public interface ContextConnection {
	void connect() throws CmsGatewayClientException;

	void disconnect() throws IOException;

	String getProjectId();

	boolean isActive();

	List<LogEntry> getLog();
}
