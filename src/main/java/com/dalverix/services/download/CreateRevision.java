/*
 * Download-chain step that lets the steps built after it run first, then records a version of the
 * page that contains the target, labelled with the current time to the millisecond. It is added
 * last in DownloadChainBuilder.create, so it heads that chain and the revision captures the
 * content after all other steps. If a downstream step throws, the exception propagates and no
 * revision is made.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CreateRevision extends AbstractDownloadFlowStep {
	private static final Logger LOGGER = LoggerFactory.getLogger(CreateRevision.class);
	private final ResourceResolver resolver;

	CreateRevision(ResourceResolver resolver) {
		this.resolver = Objects.requireNonNull(resolver);
	}

	/**
	 * The revision is created whether or not downstream reported a change, and the returned flag
	 * is passed through unchanged.
	 */
	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		boolean modified = nextStep().download(submission, targetPath, properties);
		createPageRevision(targetPath);
		return modified;
	}

	private void createPageRevision(String path) throws WCMException {
		PageManager pageManager = resolver.adaptTo(PageManager.class);
		Page containingPage = pageManager.getContainingPage(path);
		if (containingPage != null) {
			String label = "Dalverix translation at " + new SimpleDateFormat("dd.MM.yyyy HH.mm.ss.SSS").format(new Date());

			pageManager.createRevision(containingPage, label, null);
		} else {
			LOGGER.trace("The target=\"{}\" is not a page. Skipping creating revision.", path);
		}
	}
}
