package com.dalverix.configuration.mapping.impl;

import com.dalverix.configuration.mapping.Filter;

import java.util.Set;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * <p/>
 * A filter which excludes all properties those name does not match with properties list
 */
class PropertiesListFilter implements Filter {

	private final Set<String> propertiesToTranslate;

	public PropertiesListFilter(final Set<String> propertiesToTranslate) {
		this.propertiesToTranslate = propertiesToTranslate;
	}

	@Override
	public boolean accept(final Property property) throws RepositoryException {
		String name = property.getName();
		// Matching is by name only. A "-name" entry vetoes the name even when it is also listed,
		// so {"title", "-title"} rejects "title".
		return propertiesToTranslate.contains(name) && !propertiesToTranslate.contains("-" + name);
	}

}
