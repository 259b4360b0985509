package com.dalverix.services.download;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.content.impl.PropertyWriter;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.Locale;
import java.util.Objects;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Writes each translated tag property as its localized variant on the same tag node: the value
 * for "/content/cq:tags/site/news/jcr:title" and target locale "de" goes to
 * "/content/cq:tags/site/news/jcr:title.de", which is created if missing.
 */
class UpdateTag extends AbstractDownloadFlowStep {
	private final ResourceResolver resolver;

	UpdateTag(ResourceResolver resolver) {
		this.resolver = Objects.requireNonNull(resolver);
	}

	/**
	 * Reports only this step's own writes.
	 */
	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		nextStep().download(submission, targetPath, properties);
		PropertyWriter propertyWriter = new PropertyWriter(resolver.adaptTo(Session.class));
		String localeSuffix = "." + submission.getTargetLocale().toLowerCase(Locale.ROOT);
		boolean modified = false;
		for (TranslatedProperty property : properties) {
			// Tag properties are single-valued, so the first value is the translation.
			modified |= propertyWriter.writeTagProperty(property.getPath() + localeSuffix, property.getValues().get(0));
		}
		return modified;
	}
}
