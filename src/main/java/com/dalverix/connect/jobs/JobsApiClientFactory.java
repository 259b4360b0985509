package com.dalverix.connect.jobs;

import com.dalverix.translation.model.DalverixProjectConfig;

/**
 * Factory for doing job operations.
 *
 */
public interface JobsApiClientFactory {

	/**
	 * Creates a jobs API client for the given project configuration.
	 *
	 * @param dalverixProjectConfig
	 *            Dalverix connect configuration to use.
	 * @return jobs API client
	 */
	JobApiClient createClient(DalverixProjectConfig dalverixProjectConfig);
}
