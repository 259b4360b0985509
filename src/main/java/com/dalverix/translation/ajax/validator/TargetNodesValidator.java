/*
 * Checks, before work starts on a set of source paths, that the matching target nodes already
 * exist in the repository for every requested locale. validate looks up the site config of the
 * first path through the injected config service, and only content-type configs go any further.
 * Each path's parent is mapped to one target path per locale, and validateTargetPaths resolves
 * each of them. Every missing target is gathered and reported together in one
 * ErrorsAggregatorException, so the caller sees them all at once.
 */
package com.dalverix.translation.ajax.validator;

import com.google.common.collect.Lists;
import com.dalverix.exception.ErrorsAggregatorException;
import com.dalverix.exception.DalverixException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(TargetNodesValidator.class)
@Component
public class TargetNodesValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(TargetNodesValidator.class);

	@Reference
	private DalverixSiteConfigService siteConfigService;

	public void validate(List<String> paths, List<String> locales, ResourceResolver resourceResolver)
			throws DalverixException {
		if (paths.isEmpty()) {
			throw new IllegalArgumentException("Paths can't be empty");
		}
		try {
			List<String> targetPaths = Lists.newArrayList();
			// Only the first path picks the config, so all paths are treated as sharing it. A
			// missing or non-content config ends validation with no checks made.
			DalverixSiteConfig dalverixSiteConfig = siteConfigService.findBySourcePath(paths.get(0));
			if (dalverixSiteConfig == null || dalverixSiteConfig.getConfigType() != DalverixSiteConfigType.CONTENT) {
				return;
			}

			for (String path : paths) {
				for (String locale : locales) {
					// The parent is mapped, not the path itself, so two paths and three locales
					// give six target paths to check.
					targetPaths.add(dalverixSiteConfig.mapToTargetPath(parent(path), locale));
				}
			}
			validateTargetPaths(targetPaths, resourceResolver);

		} catch (RepositoryException e) {
			throw new DalverixException(String.format("Got exception while searching for site config by path %s", paths.get(0)), e);
		}
	}

	private String parent(String path) {
		int lastSlash = path.lastIndexOf("/");
		// For /content/site/en/page this returns /content/site/en.
		return path.substring(0, lastSlash);
	}

	private void validateTargetPaths(List<String> paths, ResourceResolver resourceResolver)
			throws DalverixException {
		List<String> errors = Lists.newArrayList();
		for (String path : paths) {
			Resource resource = resourceResolver.getResource(path);
			if (resource == null) {
				LOGGER.warn("Node with path {} not found", path);
				errors.add(String.format("Path '%s' does not exist", path));
			}
		}
		if (!errors.isEmpty()) {
			throw new ErrorsAggregatorException(errors);
		}
	}

	protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
		this.siteConfigService = siteConfigService;
	}

	protected void unbindSiteConfigService(DalverixSiteConfigService siteConfigService) {
		if (this.siteConfigService == siteConfigService) {
			this.siteConfigService = null;
		}
	}
}
