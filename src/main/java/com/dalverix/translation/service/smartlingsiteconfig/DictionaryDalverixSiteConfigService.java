/*
 * OSGi service that returns dictionary site configs, cached under the DICTIONARY type, and picks
 * the first one in name order that fits a source path. Unlike the content service, it registers no
 * listener, takes the configs root path from the caller and uses the caller's session in both
 * lookups.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.dalverix.services.cache.SiteConfigCacheService;
import com.dalverix.translation.dao.smartlingsiteconfig.DictionaryDalverixSiteConfigRepository;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryDalverixSiteConfig;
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

@Service(DictionaryDalverixSiteConfigService.class)
@Component
public class DictionaryDalverixSiteConfigService {

    private final static Logger LOGGER = LoggerFactory.getLogger(DictionaryDalverixSiteConfig.class);

    @Reference
    DictionaryDalverixSiteConfigRepository dictionaryDalverixSiteConfigRepository;

    @Reference
    SiteConfigCacheService siteConfigCacheService;

    public List<DictionaryDalverixSiteConfig> findAll(final Session session, String configsRootPath) throws RepositoryException {
        // The cache key is the type alone, so configsRootPath matters only on a miss: a later call
        // with another root gets the list cached for the first root.
        List<DictionaryDalverixSiteConfig> dalverixSiteConfigs = (List<DictionaryDalverixSiteConfig>) siteConfigCacheService.lookupConfigsByType(DalverixSiteConfigType.DICTIONARY);
        if (null == dalverixSiteConfigs) {
            dalverixSiteConfigs = dictionaryDalverixSiteConfigRepository.loadAll(session, configsRootPath);
            if (CollectionUtils.isNotEmpty(dalverixSiteConfigs)) {
                // Sorting by config name decides which config wins in findBySourcePath when
                // several fit.
                Collections.sort(dalverixSiteConfigs, new ConfigNameComparator());
            }
            // Stored even when empty, so an empty result is reused until the cache is cleared
            // elsewhere.
            siteConfigCacheService.putConfigsByType(DalverixSiteConfigType.DICTIONARY, dalverixSiteConfigs);
        }

        return dalverixSiteConfigs;
    }

    /**
     * Returns null when nothing is configured or no config fits; when several fit, the first by
     * config name wins.
     */
    public DictionaryDalverixSiteConfig findBySourcePath(Session session, String sourcePath, String configsRootPath) throws RepositoryException {
        List<DictionaryDalverixSiteConfig> dictionaryDalverixSiteConfigs = findAll(session, configsRootPath);
        if (CollectionUtils.isEmpty(dictionaryDalverixSiteConfigs)) {
            LOGGER.trace("No configs found.");
            return null;
        }

        for (DictionaryDalverixSiteConfig siteConfig : dictionaryDalverixSiteConfigs) {
            if (siteConfig.fitsBySourcePath(sourcePath)) {
                LOGGER.trace("Config is {} for path {}.", siteConfig, sourcePath);
                return siteConfig;
            }
        }

        LOGGER.trace("There are no configs matching the source path '{}'.", sourcePath);
        return null;
    }


    protected void bindDictionaryDalverixSiteConfigRepository(DictionaryDalverixSiteConfigRepository dictionaryDalverixSiteConfigRepository) {
        this.dictionaryDalverixSiteConfigRepository = dictionaryDalverixSiteConfigRepository;
    }

    protected void unbindDictionaryDalverixSiteConfigRepository(DictionaryDalverixSiteConfigRepository dictionaryDalverixSiteConfigRepository) {
        // Clears the field only while it still holds the same instance, so a replacement bound
        // first is kept.
        if (this.dictionaryDalverixSiteConfigRepository == dictionaryDalverixSiteConfigRepository) {
            this.dictionaryDalverixSiteConfigRepository = null;
        }
    }

    protected void bindSiteConfigCacheService(SiteConfigCacheService siteConfigCacheService) {
        this.siteConfigCacheService = siteConfigCacheService;
    }

    protected void unbindSiteConfigCacheService(SiteConfigCacheService siteConfigCacheService) {
        // Same guard as above, for the cache service.
        if (this.siteConfigCacheService == siteConfigCacheService) {
            this.siteConfigCacheService = null;
        }
    }
}
