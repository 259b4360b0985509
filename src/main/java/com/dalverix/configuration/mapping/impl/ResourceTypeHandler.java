package com.dalverix.configuration.mapping.impl;

import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.configuration.mapping.model.PropertyConfig;
import com.dalverix.configuration.mapping.model.PropertyMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

/**
 * Like ResourceTypeFilter, this handler uses every mapping with a given resource type.
 */
class ResourceTypeHandler implements PropertyHandler {
	private static final String ANY_RESOURCE_TYPE = "*";
	private final List<PropertyMapping> propertyMappings;

	ResourceTypeHandler(final List<PropertyMapping> propertyMappings) {
		this.propertyMappings = propertyMappings;
	}

	@Override
	public String getParserType(final Property property) throws RepositoryException {
		// Same lookup as ResourceTypeFilter: the nearest node at or above the parent with
		// sling:resourceType, or "*" when none has it.
		final String resourceType = getResourceType(property.getParent());
		Map<String, String> propertiesToParsers = new HashMap<String, String>();
		if (containsResourceType(ANY_RESOURCE_TYPE)) {
			putPropertyConfigsOfResourceType(ANY_RESOURCE_TYPE, propertiesToParsers);
		}
		// These entries are added after the "*" configs, so a parser given for the specific type
		// replaces the "*" parser for the same property name.
		if (!ANY_RESOURCE_TYPE.equals(resourceType) && containsResourceType(resourceType)) {
			putPropertyConfigsOfResourceType(resourceType, propertiesToParsers);
		}
		return new PropertiesListHandler(propertiesToParsers).getParserType(property);
	}

	private static String getResourceType(final Node node) throws RepositoryException {
		String resourceType = lookUpInHierarchy(node, "sling:resourceType");
		return StringUtils.defaultString(resourceType, ANY_RESOURCE_TYPE);
	}

	private static String lookUpInHierarchy(final Node node, final String propertyName) throws RepositoryException {
		Node currentNode = node;

		// The root node (depth 0) is never checked.
		while (currentNode.getDepth() > 0) {
			// if the node contains the desired property we return it
			if (currentNode.hasProperty(propertyName)) {
				return currentNode.getProperty(propertyName).getString();
			}
			// else, we go up to the parent
			currentNode = currentNode.getParent();
		}
		// we did our best but we couldn't find a suitable property :/
		return null;
	}

	/**
	 * Checks if resourceMapping list contains resource type.
	 */
	private boolean containsResourceType(String resourceType) {
		for (PropertyMapping propertyMapping : propertyMappings) {
			if (propertyMapping.getResourceType().equals(resourceType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Puts property configs of specific resource type into propertiesToParsers map
	 */
	private void putPropertyConfigsOfResourceType(String resourceType, Map<String, String> propertiesToParsers) {
		for (PropertyMapping propertyMapping : propertyMappings) {
			if (propertyMapping.getResourceType().equals(resourceType)) {
				for (PropertyConfig propertyConfig : propertyMapping.getPropertyConfigs()) {
					// Within one resource type, the last mapping in list order wins for a repeated
					// property.
					propertiesToParsers.put(propertyConfig.getProperty(), propertyConfig.getParserType());
				}
			}
		}
	}
}
