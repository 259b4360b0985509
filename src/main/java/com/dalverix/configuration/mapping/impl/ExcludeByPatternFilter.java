package com.dalverix.configuration.mapping.impl;

import com.google.common.base.Objects;
import com.dalverix.configuration.mapping.Filter;

import java.util.Collection;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * <p/>
 * A filter that removes properties based on their absolute path.
 * <p/>
 * <p/>
 * <b>Note</b>: pattern must match the full path of the property
 */
class ExcludeByPatternFilter implements Filter {

	private final Collection<String> excludedPropertiesPatterns;

	public ExcludeByPatternFilter(final Collection<String> excludedPropertiesPatterns) {
		this.excludedPropertiesPatterns = excludedPropertiesPatterns;
	}

	@Override
	public boolean accept(final Property property) throws RepositoryException {
		String propertyPath = property.getPath();
		for (String excludedPropertyPattern : excludedPropertiesPatterns) {
			// String.matches needs the regex to match the whole path, so a pattern that covers
			// only part of it excludes nothing. With no patterns, every property is accepted.
			if (propertyPath.matches(excludedPropertyPattern)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("excludedPropertiesPatterns", excludedPropertiesPatterns).toString();
	}
}
