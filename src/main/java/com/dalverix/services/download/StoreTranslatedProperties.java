/*
 * Download-chain step that lets the steps built after it run first, then writes the translated
 * properties through the language copy manager.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.content.LanguageCopyManager;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.Objects;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;

class StoreTranslatedProperties extends AbstractDownloadFlowStep {
	private final ResourceResolver resourceResolver;
	private final LanguageCopyManager languageCopyManager;

	StoreTranslatedProperties(ResourceResolver resourceResolver, LanguageCopyManager languageCopyManager) {
		this.resourceResolver = Objects.requireNonNull(resourceResolver);
		this.languageCopyManager = Objects.requireNonNull(languageCopyManager);
	}

	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		// The downstream result is discarded: in the main chain it comes from
		// SynchronizeLanguageCopy, whose next step is the no-op tail, so it is always false. The
		// manager's return value becomes the changed flag that the outer steps act on.
		nextStep().download(submission, targetPath, properties);
		return languageCopyManager.storeTranslatedProperties(resourceResolver, properties);
	}
}
