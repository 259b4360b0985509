package com.dalverix.services.cache;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Site configs by type. Whoever changes configs calls clear(), so the next lookup misses and the
 * configs are loaded again: DalverixSiteConfigServiceImpl after a save or a delete, and the JCR
 * listener of ContentDalverixSiteConfigService for changes made elsewhere. A list loaded on a thread
 * while a clear() happened (e.g. by a listener reloading in the background during a save) may be stale
 * and is not kept.
 */
@Service(SiteConfigCacheService.class)
@Component
public class SiteConfigCacheService {

    private final ConcurrentMap<DalverixSiteConfigType, List<? extends DalverixSiteConfig>> configsByType =
            new ConcurrentHashMap<DalverixSiteConfigType, List<? extends DalverixSiteConfig>>();
    private final AtomicLong clears = new AtomicLong();
    private final ThreadLocal<Long> clearsAtLookup = new ThreadLocal<Long>();

    /**
     * Null means "not cached".
     */
    public List<? extends DalverixSiteConfig> lookupConfigsByType(DalverixSiteConfigType type) {
        clearsAtLookup.set(clears.get());
        return configsByType.get(type);
    }

    public synchronized void putConfigsByType(DalverixSiteConfigType type, List<? extends DalverixSiteConfig> configs) {
        if (Long.valueOf(clears.get()).equals(clearsAtLookup.get())) {
            configsByType.put(type, configs);
        }
    }

    public synchronized void clear() {
        clears.incrementAndGet();
        configsByType.clear();
    }
}
