/*
 * OSGi service that hands out JobApiClient instances. Each createClient call builds a fresh
 * TranslationJobApi through ApiInstanceBuilder, which applies the proxy and bearer-auth setup. The
 * new API is wrapped in a JobApiV3Client bound to the config's project id and the injected
 * SubmissionDao.
 */
package com.dalverix.connect.jobs;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.connect.ApiInstanceBuilder;
import com.dalverix.sdk.jobs.v3.TranslationJobApi;
import com.dalverix.sdk.jobs.v3.TranslationJobApiFactory;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.DalverixProjectConfig;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Factory for doing job operations.
 *
 */
@Service(JobsApiClientFactory.class)
@Component
public class JobApiV3ClientFactory implements JobsApiClientFactory {
	/**
	 * One factory instance is reused across all createClient calls; only the built API objects are
	 * new per call.
	 */
	private final AbstractApiFactory<TranslationJobApi> apiFactory = new TranslationJobApiFactory();

	@Reference
	private ApiInstanceBuilder apiInstanceBuilder;

	@Reference
	private SubmissionDao submissionDao;

	@Override
	public JobApiClient createClient (DalverixProjectConfig dalverixProjectConfig) {
		TranslationJobApi translationJobApi = apiInstanceBuilder.buildClient(apiFactory, dalverixProjectConfig);
		return new JobApiV3Client(translationJobApi, submissionDao, dalverixProjectConfig.getProjectId());
	}

	protected void bindApiInstanceBuilder (ApiInstanceBuilder apiInstanceBuilder) {
		this.apiInstanceBuilder = apiInstanceBuilder;
	}

	protected void unbindApiInstanceBuilder (ApiInstanceBuilder toUnbind) {
		if (this.apiInstanceBuilder == toUnbind) {
			this.apiInstanceBuilder = null;
		}
	}

	protected void bindSubmissionDao (SubmissionDao submissionDao) {
		this.submissionDao = submissionDao;
	}

	/**
	 * Clears the field only when the departing DAO is the one held, so a replacement bound earlier
	 * is kept.
	 */
	protected void unbindSubmissionDao (SubmissionDao submissionDao) {
		if (this.submissionDao == submissionDao) {
			this.submissionDao = null;
		}
	}
}
