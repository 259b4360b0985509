/*
 * Contract for obtaining a job facade API client for one project's configuration.
 */
package com.dalverix.connect.jobs;

import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.translation.model.DalverixProjectConfig;

public interface JobFacadeApiAdapterFactory {

	JobFacadeApi createClient (DalverixProjectConfig dalverixProjectConfig);
}
