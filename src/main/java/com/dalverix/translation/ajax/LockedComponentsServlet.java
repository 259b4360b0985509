/*
 * Reports and toggles which properties of a translated target page are locked in that page's
 * submission. GET and POST both resolve the page path to a Submission: they find the site
 * configuration for the target, rewrite the path from target to source, and look the submission up
 * by source path and target locale. GET returns whether the page is a target and its locked
 * property paths. POST unlocks the component if any of its properties are locked, otherwise locks
 * every filter-accepted property beneath it, and then saves the submission. Locked properties are
 * held as page-relative paths, so both the matching and the collecting code strip pagePath plus
 * "/".
 */
package com.dalverix.translation.ajax;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Can be used to retrieve or mutate the list of properties currently locked in the specified target page
 */
@SlingServlet(paths = "/services/dalverix/components/locked")
public class LockedComponentsServlet extends BaseDalverixAjaxServlet {

	/**
	 * Request parameter names: POST requires both, GET requires only pagePath.
	 */
	private static final String PAGE_PATH_PARAM = "pagePath";
	private static final String ELEMENT_PATH_PARAM = "elementPath";

	@Reference
    private DalverixSiteConfigService dalverixSiteConfigService;

	@Reference
	private SubmissionDao submissionDao;

	@Reference
	private PropertiesFilterStorage propertiesFilterStorage;

	/**
	 * Retrieve the set of properties currently locked for the page
	 */
	@Override
	protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp)
			throws ServletException, IOException {

		// A missing or empty pagePath throws IllegalArgumentException before any lookup.
		String pagePath = getMandatoryParameter(req, PAGE_PATH_PARAM, "Page path not specified");

		Optional<Submission> submissionByPage = submissionByPage(pagePath);
		// A page with no matching submission reports isTarget false and an empty set instead of
		// failing.
		Set<String> lockedProperties = submissionByPage
				.transform(extractLockedProperties())
				.or(ImmutableSet.<String>of());

		writeJsonResponse(resp, ImmutableMap.of(
				"isTarget", submissionByPage.isPresent(),
				"lockedProperties", lockedProperties
		));
	}

	/**
	 * Maps a target page back to its source path and looks up its submission. The first occurrence
	 * of targetPath is replaced by sourcePath, both taken literally. For example,
	 * /content/site/de/home with target /content/site/de and source /content/site/en
	 * becomes /content/site/en/home.
	 */
	private Optional<Submission> submissionByPage(String pagePath) throws ServletException {
		try {
			Optional<Pair<DalverixSiteConfig, TargetInfo>> config =
					dalverixSiteConfigService.findByTargetPath(pagePath);
			// When no configuration is found for the page, it is not treated as a translation
			// target and absent is returned.
			if (config.isPresent()) {
				DalverixSiteConfig siteConfig = config.get().getKey();
				TargetInfo targetInfo = config.get().getValue();
				String sourcePath = siteConfig.getSourcePath();
				String targetPath = targetInfo.getTargetPath();
				String submissionSourcePath = StringUtils.replaceOnce(pagePath, targetPath, sourcePath);
				// The submission is matched by the rewritten source path together with the
				// target's CQ locale.
				return submissionDao.findBySourcePathAndTargetLocale(submissionSourcePath,
						targetInfo.getCqLocale().getLocale());
			}

			return Optional.absent();
		} catch (RepositoryException e) {
			// Repository failures surface to the caller as ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * Guava Function used by Optional.transform in doGet to pull the locked set out of a present
	 * submission.
	 */
	private static Function<Submission, Set<String>> extractLockedProperties() {
		return new Function<Submission, Set<String>>() {
			@Override
			public Set<String> apply(Submission submission) {
				return submission.getLockedProperties();
			}
		};
	}

	/**
	 * Switch the component protection status.
	 */
	@Override
	protected void doPost(SlingHttpServletRequest req, SlingHttpServletResponse resp)
			throws ServletException, IOException {
		String pagePath = getMandatoryParameter(req, PAGE_PATH_PARAM, "Page path not specified");
		String elementPath = getMandatoryParameter(req, ELEMENT_PATH_PARAM, "Component path not specified");

		// Throws IllegalArgumentException when the element path is not below the page path.
		Preconditions.checkArgument(elementPath.startsWith(pagePath + "/"), "Component should be located under the specified page");

		// When the page has no submission, nothing is written and no state changes.
		Optional<Submission> optional = submissionByPage(pagePath);
		if (optional.isPresent()) {
			Submission submission = optional.get();
			OperationResult operationResult =
					handleComponentStateChange(req.getResourceResolver(), submission, pagePath, elementPath);
			writeJsonResponse(resp, operationResult);
		}
	}

	private OperationResult handleComponentStateChange(ResourceResolver resourceResolver, Submission submission,
													   String pagePath, String elementPath) throws ServletException {
		// removeIf deletes every locked entry under the component and returns true if at least one
		// was removed. A component with any locked property is therefore treated as locked, and
		// this call unlocks it.
		boolean componentIsLocked = Iterables.removeIf(submission.getLockedProperties(),
				propertyUnderComponent(pagePath, elementPath));

		OperationResult operationResult;
		if (!componentIsLocked) {
			// Locking path: collects the page-relative paths of all accepted properties on the
			// element and its descendants.
			Collection<String> properties = getFullPropertiesPaths(resourceResolver, elementPath, pagePath);
			if (properties.isEmpty()) {
				// Nothing was found to lock, so the result reports unlocked and explains why.
				operationResult = new OperationResult(false, "This component does not contain any translatable properties");
			} else {
				submission.getLockedProperties().addAll(properties);
				operationResult = new OperationResult(true);
			}

		} else {
			operationResult = new OperationResult(false);
		}

		// The submission is saved on every branch, including the one that changed nothing.
		submissionDao.save(submission);
		return operationResult;
	}

	/**
	 * Example: pagePath /content/site/de/home with elementPath
	 * /content/site/de/home/jcr:content/par/text gives jcr:content/par/text. That matches
	 * jcr:content/par/text/title, but because of the trailing slash it does not match
	 * jcr:content/par/text2/title.
	 */
	private static Predicate<String> propertyUnderComponent(String pagePath, String elementPath) {
		final String componentRelativePath = StringUtils.removeStart(elementPath, pagePath + "/");
		return new Predicate<String>() {
			@Override
			public boolean apply(final String lockedPropertyRelativePath) {
				return lockedPropertyRelativePath.startsWith(componentRelativePath + "/");
			}
		};
	}

	private Collection<String> getFullPropertiesPaths(ResourceResolver resourceResolver, String elementPath,
													  final String pagePath) throws ServletException {
		// The resolver's JCR session is used both to read the component node and to load the page
		// content filter.
		Session session = resourceResolver.adaptTo(Session.class);
		try {
			// A component path with no node yields an empty list, which the caller reports as
			// having no translatable properties.
			if (session.nodeExists(elementPath)) {
				Node elementNode = session.getNode(elementPath);
				Filter pageContentFilter = propertiesFilterStorage.getPageContentFilter(session);
				Collection<Property> properties = filterProperties(elementNode, pageContentFilter);
				Collection<String> propertyPaths = new ArrayList<>();
				for (Property property : properties) {
					propertyPaths.add(property.getPath());
				}

				// Paths are made page-relative to match the form kept in the locked set; for
				// example, /content/site/de/home/jcr:content/par/text/title becomes
				// jcr:content/par/text/title.
				return FluentIterable.from(propertyPaths).transform(new Function<String, String>() {
					@Override
					public String apply(final String propertyPath) {
						return StringUtils.removeStart(propertyPath, pagePath + "/");
					}
				}).toList();
			}

			return Collections.emptyList();
		} catch (RepositoryException | DalverixException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Depth-first walk: the node's own accepted properties come first, then those of each child in
	 * iteration order, recursively.
	 */
	private static Collection<Property> filterProperties(Node node, Filter propertiesFilter)
			throws RepositoryException {

		Collection<Property> properties = new ArrayList<>();
		PropertyIterator iterator = node.getProperties();
		while (iterator.hasNext()) {
			Property property = iterator.nextProperty();
			if (propertiesFilter.accept(property)) {
				properties.add(property);
			}
		}
		NodeIterator nodeIterator = node.getNodes();
		while (nodeIterator.hasNext()) {
			Node childNode = nodeIterator.nextNode();
			properties.addAll(filterProperties(childNode, propertiesFilter));
		}

		return properties;
	}

	/**
	 * A null value and an empty value both fail with IllegalArgumentException carrying the given
	 * message.
	 */
	private static String getMandatoryParameter(SlingHttpServletRequest request, String param, String message) {
		String value = request.getParameter(param);
		Preconditions.checkArgument(StringUtils.isNotEmpty(value), message);
		return value;
	}

	protected void bindDalverixSiteConfigService(final DalverixSiteConfigService dalverixSiteConfigService) {
		this.dalverixSiteConfigService = dalverixSiteConfigService;
	}

	/**
	 * Clears the field only when the departing instance is the bound one, leaving a newly bound
	 * replacement in place.
	 */
	protected void unbindDalverixSiteConfigService(final DalverixSiteConfigService service) {
		if (dalverixSiteConfigService == service) {
			dalverixSiteConfigService = null;
		}
	}

	protected void bindSubmissionDao(final SubmissionDao submissionDao) {
		this.submissionDao = submissionDao;
	}

	protected void unbindSubmissionDao(final SubmissionDao dao) {
		if (submissionDao == dao) {
			submissionDao = null;
		}
	}

	protected void bindPropertiesFilterStorage(final PropertiesFilterStorage propertiesFilterStorage) {
		this.propertiesFilterStorage = propertiesFilterStorage;
	}

	protected void unbindPropertiesFilterStorage(final PropertiesFilterStorage storage) {
		if (propertiesFilterStorage == storage) {
			propertiesFilterStorage = null;
		}
	}

	/**
	 * Result of a POST toggle: locked is the component's state after the call, and message
	 * explains a refused lock and is otherwise null.
	 */
	private static final class OperationResult {
		final boolean locked;
		final String message;

		OperationResult(boolean locked, String message) {
			this.locked = locked;
			this.message = message;
		}

		OperationResult(boolean locked) {
			this(locked, null);
		}
	}
}
