/*
 * Download-chain step that lets the steps built after it run, then updates the last-modified data
 * of the page containing the target when they report a change. It sits at or near the head of both
 * flows, so it reacts to the result of storing translations or of the tag update. Targets outside
 * any page are only logged.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.Calendar;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpdateLastModified extends AbstractDownloadFlowStep {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateLastModified.class);

	private final ResourceResolver resolver;

	UpdateLastModified(ResourceResolver resolver) {
		this.resolver = Objects.requireNonNull(resolver);
	}

	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		boolean modified = nextStep().download(submission, targetPath, properties);
		if (modified) {
			touchContainingPage(targetPath);
		}
		return modified;
	}

	private void touchContainingPage(String path) throws WCMException {
		PageManager pageManager = resolver.adaptTo(PageManager.class);
		Page containingPage = pageManager.getContainingPage(path);
		if (containingPage != null) {
			Node pageNode = containingPage.adaptTo(Node.class);
			// Touches only this page and not its children, using the current time and keeping its
			// replication status.
			pageManager.touch(pageNode, true, Calendar.getInstance(), false);
		} else {
			LOGGER.debug("The target=\"{}\" is not a page. Skipping timestamp update.", path);
		}
	}
}
