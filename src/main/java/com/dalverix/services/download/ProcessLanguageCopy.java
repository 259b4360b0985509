/*
 * Download-chain step that runs the steps built after it first, then asks the language copy
 * manager to process the target as a language copy of the submission's source for the target
 * locale.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.content.LanguageCopyManager;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.Objects;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;

class ProcessLanguageCopy extends AbstractDownloadFlowStep {
	private final ResourceResolver resolver;
	private final LanguageCopyManager languageCopyManager;

	ProcessLanguageCopy(ResourceResolver resolver, LanguageCopyManager languageCopyManager) {
		this.resolver = Objects.requireNonNull(resolver);
		this.languageCopyManager = Objects.requireNonNull(languageCopyManager);
	}

	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		// In the main chain the downstream steps store and synchronize, so processing sees the
		// stored translations; their changed flag is returned as it is.
		boolean modified = nextStep().download(submission, targetPath, properties);
		languageCopyManager.processLanguageCopy(resolver, submission.getSourcePath(), targetPath, submission.getTargetLocale());
		return modified;
	}
}
