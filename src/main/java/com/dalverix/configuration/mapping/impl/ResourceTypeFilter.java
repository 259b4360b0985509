package com.dalverix.configuration.mapping.impl;

import com.google.common.base.Objects;
import com.dalverix.configuration.mapping.Filter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

/**
 * <p/>
 * A filter that excludes properties based on the name and the resource type
 */
class ResourceTypeFilter implements Filter {

	private static final String ANY_RESOURCE_TYPE = "*";
	private final Map<String, Set<String>> filteringRules;

	public ResourceTypeFilter(final Map<String, Set<String>> filteringRules) {
		this.filteringRules = filteringRules;
	}

	@Override
	public boolean accept(final Property property) throws RepositoryException {
		// The type comes from the nearest node at or above the property's parent that has
		// sling:resourceType. When no such node is found, the type is "*".
		final String resourceType = getResourceType(property.getParent());
		Set<String> propertiesToTranslate = new HashSet<String>();
		// "*" rules apply to every property, and the type's own rules are added on top, so a "-"
		// entry from either set vetoes the name.
		if (filteringRules.containsKey(ANY_RESOURCE_TYPE)) {
			propertiesToTranslate.addAll(filteringRules.get(ANY_RESOURCE_TYPE));
		}
		if (!ANY_RESOURCE_TYPE.equals(resourceType) && (filteringRules.containsKey(resourceType))) {
		    propertiesToTranslate.addAll(filteringRules.get(resourceType));
		}
		return new PropertiesListFilter(propertiesToTranslate).accept(property);
	}

    private static String getResourceType(final Node node) throws RepositoryException {
        String resourceType = lookUpInHierarchy(node, "sling:resourceType");
        return StringUtils.defaultString(resourceType, ANY_RESOURCE_TYPE);
    }

    private static String lookUpInHierarchy(final Node node, final String propertyName) throws RepositoryException {
        Node currentNode = node;

        // The loop stops before the root node (depth 0), so a sling:resourceType on the root is
        // never read.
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

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("filteringRules", filteringRules).toString();
    }

}
