package com.dalverix.services.cache;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Site configs by type. Whoever changes configs calls clear(), so the next lookup misses and the
 * configs are loaded again: DalverixSiteConfigServiceImpl after a save or a delete, and the JCR
 * listener of ContentDalverixSiteConfigService for changes made elsewhere.
 */
@Service(SiteConfigCacheService.class)
@Component
public class SiteConfigCacheService {

    private final ConcurrentMap<DalverixSiteConfigType, List<? extends DalverixSiteConfig>> configsByType =
            new ConcurrentHashMap<DalverixSiteConfigType, List<? extends DalverixSiteConfig>>();

    /**
     * Null means "not cached".
     */
    public List<? extends DalverixSiteConfig> lookupConfigsByType(DalverixSiteConfigType type) {
        return configsByType.get(type);
    }

    public void putConfigsByType(DalverixSiteConfigType type, List<? extends DalverixSiteConfig> configs) {
        configsByType.put(type, configs);
    }

    public void clear() {
        configsByType.clear();
    }
}
