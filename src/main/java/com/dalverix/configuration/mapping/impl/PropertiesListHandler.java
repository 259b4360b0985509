package com.dalverix.configuration.mapping.impl;

import com.dalverix.configuration.mapping.PropertyHandler;

import java.util.Map;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * <p/>
 * A property handler which returns the parser type mapped to the property name,
 * or an empty string if the property is not listed or is excluded
 */
class PropertiesListHandler implements PropertyHandler {

	private final Map<String, String> propertiesToParsers;

	PropertiesListHandler(final Map<String, String> propertiesToParsers) {
		this.propertiesToParsers = propertiesToParsers;
	}

	@Override
	public String getParserType(final Property property) throws RepositoryException {
		String name = property.getName();
		// A "-name" key vetoes the property even when a parser is mapped for it. Unlisted or
		// vetoed properties get an empty string.
		if (propertiesToParsers.containsKey(name) && !propertiesToParsers.containsKey("-" + name)) {
			return propertiesToParsers.get(name);
		}
		else {
			return "";
		}
	}
}
