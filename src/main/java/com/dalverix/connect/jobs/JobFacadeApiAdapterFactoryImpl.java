/*
 * Builds a job facade API client per call by passing its own JobFacadeApiFactory to
 * ApiInstanceBuilder. The builder supplies proxy settings, bearer authentication and the
 * production base URL, and the client is returned as built, with no wrapper.
 */
package com.dalverix.connect.jobs;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.connect.ApiInstanceBuilder;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.JobFacadeApiFactory;
import com.dalverix.translation.model.DalverixProjectConfig;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service(JobFacadeApiAdapterFactory.class)
@Component
public class JobFacadeApiAdapterFactoryImpl implements JobFacadeApiAdapterFactory {
	private final AbstractApiFactory<JobFacadeApi> apiFactory = new JobFacadeApiFactory();

	@Reference
	private ApiInstanceBuilder apiInstanceBuilder;

	@Override
	public JobFacadeApi createClient (DalverixProjectConfig dalverixProjectConfig) {
		return apiInstanceBuilder.buildClient(apiFactory, dalverixProjectConfig);
	}

	protected void bindApiInstanceBuilder (ApiInstanceBuilder apiInstanceBuilder) {
		this.apiInstanceBuilder = apiInstanceBuilder;
	}

	/**
	 * Only the currently held builder is cleared, so a newer binding survives removal of an older
	 * one.
	 */
	protected void unbindApiInstanceBuilder (ApiInstanceBuilder toUnbind) {
		if (this.apiInstanceBuilder == toUnbind) {
			this.apiInstanceBuilder = null;
		}
	}
}
