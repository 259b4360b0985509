/*
 * OSGi component that turns its configuration into two settings read by the download chain
 * builder: a flag for protecting language copy changes and a predicate over property names. Both
 * are set in activate, so they hold false and null until the component is activated.
 */
package com.dalverix.services.download;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(DownloadFlowConfigurationsService.class)
@Component(metatype = true,
		label = "Dalverix - Download Flow (Experimental)",
		description = "May be removed at any time")
public class DownloadFlowConfigurationsService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DownloadFlowConfigurationsService.class);

	private static final boolean PROTECT_LANGUAGE_COPY_CHANGES_DEFAULT = false;
	@Property(label = "Automatically Protect Language Copy Changes",
			description = "Whether to automatically protect language copy edits at all",
			boolValue = PROTECT_LANGUAGE_COPY_CHANGES_DEFAULT)
	private static final String PROTECT_LANGUAGE_COPY_CHANGES_PROP = "protectLanguageCopyChanges";
	@Property(label = "Properties to protect",
			description = "Each item must be a valid Java regular expression. Invalid ones will be skipped",
			value = ".*",
			unbounded = PropertyUnbounded.ARRAY)
	private static final String PROTECTED_PROPERTY_PATTERNS = "protectedPropertyPatterns";

	private boolean protectLanguageCopyChanges;
	private Predicate<String> protectedPropertiesPredicate;

	@Activate
	protected void activate(Map<String, Object> properties) {
		protectLanguageCopyChanges = PropertiesUtil.toBoolean(properties.get(PROTECT_LANGUAGE_COPY_CHANGES_PROP), PROTECT_LANGUAGE_COPY_CHANGES_DEFAULT);
		String[] protectedPropertyPatterns = PropertiesUtil.toStringArray(properties.get(PROTECTED_PROPERTY_PATTERNS), new String[]{});
		Iterable<Predicate<String>> propertyMatchingPredicates = FluentIterable.from(Arrays.asList(protectedPropertyPatterns))
				.filter(Predicates.not(blankString()))
				.transform(RegexPredicate.toRegexPredicate());
		// A missing value gives an empty array, blank entries are dropped, and each remaining
		// entry becomes one regex test; the tests are OR-ed together. With no patterns left,
		// Guava's or over an empty list matches nothing, so no property is protected. With the
		// default ".*", every property name matches.
		protectedPropertiesPredicate = Predicates.or(propertyMatchingPredicates);
	}

	public boolean isProtectLanguageCopyChanges() {
		return protectLanguageCopyChanges;
	}

	public Predicate<String> getProtectedPropertiesPredicate() {
		return protectedPropertiesPredicate;
	}

	/**
	 * Used negated in activate to drop null, empty and whitespace-only pattern entries before they
	 * are turned into regexes.
	 */
	private static Predicate<String> blankString() {
		return new Predicate<String>() {
			@Override public boolean apply(String input) {
				return StringUtils.isBlank(input);
			}
		};
	}

	private static class RegexPredicate implements Predicate<String> {

		private final String regex;

		private RegexPredicate(String regex) {
			this.regex = regex;
		}

		private static Function<String, Predicate<String>> toRegexPredicate() {
			return new Function<String, Predicate<String>>() {
				@Override
				public Predicate<String> apply(String regex) {
					return new RegexPredicate(regex);
				}
			};
		}

		/**
		 * String.matches compiles the pattern on each call and requires the whole name to match,
		 * so "jcr:.*" accepts "jcr:title" but not "x jcr:title". An invalid pattern is only
		 * detected here, at match time. On every evaluation it then logs a warning and answers
		 * false, so the other patterns in the OR still decide the result.
		 */
		@Override public boolean apply(String input) {
			try {
				return input.matches(regex);
			} catch (PatternSyntaxException e) {
				LOGGER.warn("Invalid regular expression '{}' is skipped:", regex, e);
				return false;
			}
		}
	}
}
