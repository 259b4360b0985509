package com.dalverix.services.download;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;

import java.util.Date;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protects language copy edits: a translated property whose node was modified in the language
 * copy after the last applied translation, and whose name the protected-properties predicate
 * accepts, is added to the submission's locked properties before the later steps run. The
 * locked values are then kept by PreserveLockedPropertyValues, and the caller saves the
 * submission.
 */
class UpdateSubmissionLockedProperties extends AbstractDownloadFlowStep {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateSubmissionLockedProperties.class);

	private static final String[] LAST_MODIFIED_PROPERTIES = {"jcr:lastModified", "cq:lastModified"};

	private final ResourceResolver resolver;
	private final Predicate<String> protectedPropertiesPredicate;

	UpdateSubmissionLockedProperties(ResourceResolver resolver, Predicate<String> protectedPropertiesPredicate) {
		this.resolver = Objects.requireNonNull(resolver);
		this.protectedPropertiesPredicate = Objects.requireNonNull(protectedPropertiesPredicate);
	}

	/**
	 * A submission never applied before has no edits to protect.
	 */
	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		Optional<Date> applied = submission.getApplied();
		if (applied.isPresent()) {
			lockEditedProperties(submission, targetPath, properties, applied.get());
		}
		return nextStep().download(submission, targetPath, properties);
	}

	/**
	 * Locked properties are stored relative to the target path, e.g. "jcr:content/par/text/text".
	 */
	private void lockEditedProperties(Submission submission, String targetPath, Iterable<TranslatedProperty> properties,
			Date applied) throws RepositoryException {
		Session session = resolver.adaptTo(Session.class);
		for (TranslatedProperty property : properties) {
			String propertyPath = property.getPath();
			String propertyName = StringUtils.substringAfterLast(propertyPath, "/");
			if (protectedPropertiesPredicate.apply(propertyName) && session.propertyExists(propertyPath)
					&& isModifiedAfter(session.getProperty(propertyPath).getParent(), applied)) {
				String relativePath = StringUtils.removeStart(propertyPath, targetPath + "/");
				if (submission.getLockedProperties().add(relativePath)) {
					LOGGER.debug("Locking edited property '{}' of target=\"{}\"", relativePath, targetPath);
				}
			}
		}
	}

	private static boolean isModifiedAfter(Node node, Date date) throws RepositoryException {
		for (String lastModifiedProperty : LAST_MODIFIED_PROPERTIES) {
			if (node.hasProperty(lastModifiedProperty)
					&& node.getProperty(lastModifiedProperty).getDate().getTime().after(date)) {
				return true;
			}
		}
		return false;
	}
}
