/*
 * Finds digital-asset site configs, keeping the loaded list in a shared cache keyed by config
 * type. findAll checks the cache first. On a miss it loads every config under the content configs
 * root, sorts them by name and stores the list in the cache. findBySourcePath goes through findAll
 * and returns the first config, in that name order, whose source path fits. The repository and
 * cache references are set and cleared by the OSGi bind and unbind methods.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.dalverix.services.cache.SiteConfigCacheService;
import com.dalverix.translation.dao.smartlingsiteconfig.DigitalAssetDalverixSiteConfigRepository;
import com.dalverix.translation.model.smartlingsiteconfig.DigitalAssetDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi service under its own concrete class, so consumers look it up by this type
 * rather than by DalverixSiteConfigService.
 */
@Service(DigitalAssetDalverixSiteConfigService.class)
@Component
public class DigitalAssetDalverixSiteConfigService {
  private static final Logger LOGGER = LoggerFactory.getLogger(DigitalAssetDalverixSiteConfig.class);

  @Reference
  DigitalAssetDalverixSiteConfigRepository digitalAssetDalverixSiteConfigRepository;

  @Reference
  SiteConfigCacheService siteConfigCacheService;

  /**
   * Callers get the cached list instance itself. The cache returns a general list, so the cast to
   * the digital-asset element type is unchecked.
   */
  public List<DigitalAssetDalverixSiteConfig> findAll(Session session) throws RepositoryException {
    List<DigitalAssetDalverixSiteConfig> dalverixSiteConfigs = (List<DigitalAssetDalverixSiteConfig>) siteConfigCacheService.lookupConfigsByType(DalverixSiteConfigType.DIGITAL_ASSET);
    if (dalverixSiteConfigs == null) {
      // The root path comes from the content config service, so both config kinds are read from
      // the same place.
      dalverixSiteConfigs = digitalAssetDalverixSiteConfigRepository.loadAll(session, ContentDalverixSiteConfigService.getDalverixSiteConfigRootPath());
      // Sorting is skipped for a null or empty result. Whatever the repository returned, including
      // that, is still put into the cache.
      if (CollectionUtils.isNotEmpty(dalverixSiteConfigs)) {
        Collections.sort(dalverixSiteConfigs, new ConfigNameComparator());
      }
      siteConfigCacheService.putConfigsByType(DalverixSiteConfigType.DIGITAL_ASSET, dalverixSiteConfigs);
    }
    return dalverixSiteConfigs;
  }

  public DigitalAssetDalverixSiteConfig findBySourcePath(Session session, String sourcePath) throws RepositoryException {
    // Because findAll sorts by name, the winner is whichever fitting config sorts first. For
    // example, if configs named "alpha" and "beta" both fit the path, "alpha" is returned.
    List<DigitalAssetDalverixSiteConfig> digitalAssetDalverixSiteConfigs = findAll(session);
    if (CollectionUtils.isEmpty(digitalAssetDalverixSiteConfigs)) {
      LOGGER.trace("No configs found.");
      return null;
    }
    for (DigitalAssetDalverixSiteConfig siteConfig : digitalAssetDalverixSiteConfigs) {
      if (siteConfig.fitsBySourcePath(sourcePath)) {
        LOGGER.trace("Config is {} for path {}.", siteConfig, sourcePath);
        return siteConfig;
      }
    }
    LOGGER.trace("There are no configs matching the source path '{}'.", sourcePath);
    return null;
  }

  protected void bindDigitalAssetDalverixSiteConfigRepository(DigitalAssetDalverixSiteConfigRepository digitalAssetDalverixSiteConfigRepository) {
    this.digitalAssetDalverixSiteConfigRepository = digitalAssetDalverixSiteConfigRepository;
  }

  /**
   * The field is cleared only if it still holds the instance being unbound. Otherwise a late
   * unbind of an old repository, arriving after a new one was bound, would null out the new one.
   */
  protected void unbindDigitalAssetDalverixSiteConfigRepository(DigitalAssetDalverixSiteConfigRepository repository) {
    if (digitalAssetDalverixSiteConfigRepository == repository) {
      digitalAssetDalverixSiteConfigRepository = null;
    }
  }

  protected void bindSiteConfigCacheService(SiteConfigCacheService siteConfigCacheService) {
    this.siteConfigCacheService = siteConfigCacheService;
  }

  protected void unbindSiteConfigCacheService(SiteConfigCacheService service) {
    if (siteConfigCacheService == service) {
      siteConfigCacheService = null;
    }
  }
}
