/*
 * Download-chain step that takes a snapshot of the target's locked properties before the
 * downstream steps run and writes the saved values back afterwards, so those values survive
 * synchronization and the storing of translations. The locked paths come from the submission and
 * are relative to the target path. The snapshot is keyed by absolute property path, and the
 * restore splits that key back into node and name.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PreserveLockedPropertyValues extends AbstractDownloadFlowStep {
	private static final Logger LOGGER = LoggerFactory.getLogger(PreserveLockedPropertyValues.class);

	private final ResourceResolver resolver;

	PreserveLockedPropertyValues(ResourceResolver resolver) {this.resolver = resolver;}

	@Override public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
		Map<String, Value[]> lockedPropertiesBackup = getValues(targetPath, submission.getLockedProperties());
		boolean modified = nextStep().download(submission, targetPath, properties);
		// The restored values are written to the session, but the returned flag is still the one
		// from downstream.
		writeValues(lockedPropertiesBackup);
		return modified;
	}

	private Map<String, Value[]> getValues(String basePath, Iterable<String> properties) throws RepositoryException {
		Session session = resolver.adaptTo(Session.class);
		Map<String, Value[]> propertyValues = new HashMap<>();
		for (String propertyRelativePath : properties) {
			String absolutePath = basePath + "/" + propertyRelativePath;
			// A locked path with no existing property is not recorded, so if a downstream step
			// creates that property, it is left as written.
			if (session.propertyExists(absolutePath)) {
				Property property = session.getProperty(absolutePath);
				propertyValues.put(property.getPath(), getValues(property));
			}
		}
		return propertyValues;
	}

	private void writeValues(Map<String, Value[]> propertyValues) throws RepositoryException {
		Session session = resolver.adaptTo(Session.class);
		for (Map.Entry<String, Value[]> entry : propertyValues.entrySet()) {
			String propertyPath = entry.getKey();
			Value[] propertyValue = entry.getValue();
			// For the key "/content/a/fr/jcr:content/jcr:title", this gives node
			// "/content/a/fr/jcr:content" and name "jcr:title". Nodes removed downstream are
			// skipped.
			String nodePath = StringUtils.substringBeforeLast(propertyPath, "/");
			String propertyName = StringUtils.substringAfterLast(propertyPath, "/");
			if (session.nodeExists(nodePath)) {
				Node node = session.getNode(nodePath);
				LOGGER.trace("Restoring property '{}'", propertyPath);
				setProperty(node, propertyName, propertyValue);
			}
		}
	}

	/**
	 * The current property's kind decides the write: a multi-valued property gets the whole array,
	 * and a single-valued one gets only the first saved value. When no property exists now, a
	 * one-element array is written as a single value and any other array as multi-valued.
	 */
	private static void setProperty(Node node, String propertyName, Value[] propertyValues) throws RepositoryException {
		if (node.hasProperty(propertyName)) {
			if (node.getProperty(propertyName).isMultiple()) {
				node.setProperty(propertyName, propertyValues);
			} else {
				node.setProperty(propertyName, propertyValues[0]);
			}
		} else if (propertyValues.length == 1) {
			node.setProperty(propertyName, propertyValues[0]);
		} else {
			node.setProperty(propertyName, propertyValues);
		}
	}

	private static Value[] getValues(Property property) throws RepositoryException {
		return property.isMultiple() ? property.getValues() : new Value[]{property.getValue()};
	}
}
