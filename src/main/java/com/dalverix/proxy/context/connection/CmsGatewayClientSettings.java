/*
 * Carries one project's id, user id, user secret and executor in final fields set once by the
 * constructor; the connection hands it to the client factory and reads the credentials from it
 * when loading pages.
 */
package com.dalverix.proxy.context.connection;

import java.util.concurrent.Executor;

public class CmsGatewayClientSettings {

	private final String projectId;
	private final String userId;
	private final String userSecret;
	private final Executor executor;

	public CmsGatewayClientSettings(String projectId, String userId,
			String userSecret, Executor executor) {
		this.projectId = projectId;
		this.userId = userId;
		this.userSecret = userSecret;
		this.executor = executor;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserSecret() {
		return userSecret;
	}

	public Executor getExecutor() {
		return executor;
	}

}
