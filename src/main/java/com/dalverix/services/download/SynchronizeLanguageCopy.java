/*
 * Download-chain step that does its work before delegating: it synchronizes the target language
 * copy from the submission's source, using a stored version of that source when one can be found.
 * Since it is added first, it is the innermost step of the main chain. It therefore runs before
 * translations are stored, and its next step is the no-op tail.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.dalverix.content.LanguageCopyManager;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SynchronizeLanguageCopy extends AbstractDownloadFlowStep {
	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizeLanguageCopy.class);

	private final ResourceResolver resolver;
	private final LanguageCopyManager languageCopyManager;

	SynchronizeLanguageCopy(ResourceResolver resolver, LanguageCopyManager languageCopyManager) {
		this.resolver = Objects.requireNonNull(resolver);
		this.languageCopyManager = Objects.requireNonNull(languageCopyManager);
	}

	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		synchronizeLanguageCopy(targetPath, submission);
		return nextStep().download(submission, targetPath, properties);
	}

	private void synchronizeLanguageCopy(String targetPath, Submission submission) throws WCMException, RepositoryException {
		LOGGER.debug("Going to synchronize language copy with source=\"{}\", target= \"{}\"", submission.getSourcePath(), targetPath);
		PageManager pageManager = resolver.adaptTo(PageManager.class);
		// When the source path lies in no page, synchronization is skipped with only an info log,
		// and the downstream steps still run.
		Page page = pageManager.getContainingPage(submission.getSourcePath());
		if (page != null) {
			synchronizeLanguageCopyForExistingNode(targetPath, submission);
		} else {
			LOGGER.info("The source=\"{}\" is either not a page or does not exist", submission.getSourcePath());
		}
	}

	private void synchronizeLanguageCopyForExistingNode(String targetPath, Submission submission) throws WCMException, RepositoryException {
		String revisionPath = getRevisionPathById(submission, resolver.adaptTo(Session.class));
		// A missing revision only produces a warning; synchronization still runs and passes a null
		// revision path to the manager.
		if (revisionPath == null) {
			LOGGER.warn("Cannot use revision to update target=\"{}\" because revision=\"{}\" was not found for source=\"{}\"",
					targetPath, submission.getRevision(), submission.getSourcePath());
		}
		languageCopyManager.synchronizeLanguageCopy(resolver, submission.getSourcePath(), targetPath, revisionPath);
	}

	/**
	 * The submission's revision is looked up as a node identifier, and the path of that node's
	 * jcr:frozenNode child, which holds the versioned content, is returned. An empty revision, an
	 * unknown identifier or a missing frozen node each give null instead of an exception.
	 */
	private String getRevisionPathById(Submission submission, Session session) {
		String revision = submission.getRevision();
		if (StringUtils.isEmpty(revision)) {
			LOGGER.warn("Couldn't get version path for path=\"{}\"", submission.getSourcePath());
			return null;
		}
		try {
			Node versionNode = session.getNodeByIdentifier(revision);
			Node frozenNode = versionNode.getNode("jcr:frozenNode");
			return frozenNode.getPath();
		} catch (RepositoryException e) {
			LOGGER.error("Couldn't get version path for path=\"{}\" and UUID=\"{}\"", submission.getSourcePath(), revision, e);
			return null;
		}
	}
}
