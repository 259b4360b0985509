package com.dalverix.translation;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.dalverix.connect.jobs.Job;
import com.dalverix.connect.jobs.JobApiClient;
import com.dalverix.connect.jobs.JobsApiClientFactory;
import com.dalverix.exception.DalverixException;
import com.dalverix.rest.ServletUtils;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(TranslationJobProvider.class)
@Component
public class TranslationJobProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationJobProvider.class);
    @Reference private JobsApiClientFactory jobsApiClientFactory;
    @Reference private ServletUtils servletUtils;

    /**
     * Retrieves list of translation jobs.
     * @param path path used to find the site configuration
     * @return list of translation jobs
     */
    public Collection<Job> jobsList(final String path) throws DalverixException {
        final DalverixSiteConfig siteConfig = servletUtils.getSiteConfigByPath(path);
        final JobApiClient jobApiClient = createJobApiClient(siteConfig);
        // Only jobs that are awaiting authorization, in progress or completed are listed; jobs in
        // other states are left out.
        return jobApiClient.listJobsByState(
                ImmutableList.of(Job.State.AWAITING_AUTHORIZATION, Job.State.IN_PROGRESS, Job.State.COMPLETED)
        );
    }

    public Job loadJob(final String path, final String jobUid) throws DalverixException {
        final DalverixSiteConfig siteConfig = servletUtils.getSiteConfigByPath(path);
        final JobApiClient jobApiClient = createJobApiClient(siteConfig);
        final Job job = jobApiClient.loadJob(jobUid);
        // Maps each Dalverix locale of the job to its CQ locale. The lazy view is copied at once,
        // so the mapping and its warning run once per locale, and the result is a mutable list
        // separate from the job's own.
        final Collection<String> cqLocales = new ArrayList<>(Collections2.transform(job.getTargetLocaleIds(), new Function<String, String>() {
            @Override
            public String apply(String dalverixLocale) {
                final Optional<String> cqLocale = siteConfig.getCqLocale(dalverixLocale);
                if (!cqLocale.isPresent()) {
                    LOGGER.warn("Locale mapping not found for path='{}', dalverixLocale='{}'", path, dalverixLocale);
                }
                return cqLocale.orNull();
            }
        }));
        // Unmapped locales are dropped. If a job has two target locales and only one has a
        // mapping, the job is returned with one.
        Iterables.removeIf(cqLocales, Predicates.isNull());
        // From here on the returned job carries CQ locale ids, not Dalverix ones.
        job.setTargetLocaleIds(cqLocales);
        return job;
    }

    private JobApiClient createJobApiClient(DalverixSiteConfig config) {
        return jobsApiClientFactory.createClient(config);
    }

    protected void bindJobsApiClientFactory(JobsApiClientFactory jobsApiClientFactory) {
        this.jobsApiClientFactory = jobsApiClientFactory;
    }

    protected void unbindJobsApiClientFactory(JobsApiClientFactory jobsApiClientFactory) {
        if (this.jobsApiClientFactory == jobsApiClientFactory) {
            this.jobsApiClientFactory = null;
        }
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    protected void unbindServletUtils(ServletUtils servletUtils) {
        if (this.servletUtils == servletUtils) {
            this.servletUtils = null;
        }
    }
}
