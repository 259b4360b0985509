package com.dalverix.translation.job;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.translation.TranslationParameters;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Collection;

/**
 * Obtains a Dalverix job UID by creating or updating a job, then uploads submissions into that
 * job.
 */
public interface JobTranslationProcessor {
    String obtainJobUid(TranslationParameters translationParameters, DalverixSiteConfig config) throws DalverixException;

    void uploadSubmissions(Collection<Submission> submissions, String jobUid, boolean authorize, DalverixSiteConfig config) throws DalverixException;
}
