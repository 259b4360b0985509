/*
 * OSGi service that serves content site configs from a cache keyed by type, loading them from the
 * repository and sorting them by name on a miss. On activation it registers a JCR observation
 * listener on the default configs location. Any tracked change clears the whole cache and runs
 * each registered Runnable, so the next findAll reloads. Lookups return the first config in name
 * order that fits a source path, or the first whose project id, user id and secret all match. The
 * listener session opened in activate stays open until deactivate removes the listener and logs
 * the session out.
 */
package com.dalverix.translation.service.smartlingsiteconfig;

import com.google.common.base.Optional;
import com.dalverix.services.cache.SiteConfigCacheService;
import com.dalverix.translation.dao.smartlingsiteconfig.ContentDalverixSiteConfigRepository;
import com.dalverix.translation.model.smartlingsiteconfig.ContentDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(ContentDalverixSiteConfigService.class)
@Component
public class ContentDalverixSiteConfigService {

    private final static Logger LOGGER = LoggerFactory.getLogger(ContentDalverixSiteConfigService.class);

    /**
     * Node and property changes below the root.
     */
    private static final int TRACKED_EVENTS =
            Event.NODE_ADDED | Event.NODE_REMOVED | Event.NODE_MOVED
                    | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;
    /**
     * Used only for loading; the listener is registered on DEFAULT_CONFIGS_LOCATION, so changing
     * this does not move the observed subtree.
     */
    private static String dalverixSiteConfigRootPath = DalverixSiteConfigService.DEFAULT_CONFIGS_LOCATION;

    @Reference
    private ContentDalverixSiteConfigRepository contentDalverixSiteConfigRepository;

    @Reference
    private SlingRepository repository;

    @Reference
    private SiteConfigCacheService siteConfigCacheService;

    /**
     * Copy-on-write, so callbacks can be added or removed while an event is being dispatched
     * without a ConcurrentModificationException.
     */
    private final Collection<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    private final EventListener jcrListener = new EventListener() {
        @Override
        public void onEvent(final EventIterator events) {
            // The whole cache is cleared, not only the CONTENT entry, and this happens before the
            // callbacks run so that any reload they start misses the cache.
            siteConfigCacheService.clear();
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    };

    /**
     * Kept open for the life of the component, since observation stops once this session is logged
     * out.
     */
    private Session listenerSession;

    @Activate
    protected void activate() throws RepositoryException {
        listenerSession = repository.loginService(null, null);
        // isDeep true covers the whole subtree, the two nulls apply no uuid or node-type filter,
        // and noLocal true skips events caused by this same session.
        listenerSession.getWorkspace().getObservationManager().addEventListener(
                jcrListener,
                TRACKED_EVENTS,
                DalverixSiteConfigService.DEFAULT_CONFIGS_LOCATION, true,
                null,
                null,
                true);
        LOGGER.info("Registered listener on '{}'.", DalverixSiteConfigService.DEFAULT_CONFIGS_LOCATION);
    }

    @Deactivate
    protected void deactivate() throws RepositoryException {
        if (listenerSession != null) {
            try {
                // The finally block logs the session out even if removing the listener throws.
                listenerSession.getWorkspace().getObservationManager().removeEventListener(jcrListener);
            } finally {
                listenerSession.logout();
            }
            LOGGER.info("Unregistered listener.");
        }
    }

    public static String getDalverixSiteConfigRootPath() {
        return dalverixSiteConfigRootPath;
    }

    /**
     * Static and shared by every instance; a new root takes effect only on the next cache miss,
     * because a cached list is returned as it is.
     */
    public static void setDalverixSiteConfigRootPath(String dalverixSiteConfigRootPath) {
        ContentDalverixSiteConfigService.dalverixSiteConfigRootPath = dalverixSiteConfigRootPath;
    }

    public List<ContentDalverixSiteConfig> findAll() throws RepositoryException {
        // Uses a short-lived service session; the result either comes from the cache or is loaded
        // before logout.
        Session session = repository.loginService(null, null);
        try {
            return findAll(session);
        } finally {
            session.logout();
        }
    }

    public List<ContentDalverixSiteConfig> findAll(Session session) throws RepositoryException {
        // This cast relies on this method storing the CONTENT entry as a list of content configs.
        List<ContentDalverixSiteConfig> dalverixSiteConfigs = (List<ContentDalverixSiteConfig>) siteConfigCacheService.lookupConfigsByType(DalverixSiteConfigType.CONTENT);
        // Null means nothing is cached. An empty list is cached like any other, so an empty root
        // is not reloaded until the listener clears the cache.
        if (null == dalverixSiteConfigs) {
            dalverixSiteConfigs = contentDalverixSiteConfigRepository.loadAll(session, dalverixSiteConfigRootPath);
            if (CollectionUtils.isNotEmpty(dalverixSiteConfigs)) {
                // Sorting by name makes the lookups below predictable: when several configs fit,
                // the first in name order wins.
                Collections.sort(dalverixSiteConfigs, new ConfigNameComparator());
            }
            siteConfigCacheService.putConfigsByType(DalverixSiteConfigType.CONTENT, dalverixSiteConfigs);
        }
        return dalverixSiteConfigs;
    }

    public ContentDalverixSiteConfig findBySourcePath(String sourcePath) throws RepositoryException {
        return findForSourcePath(findAll(), sourcePath);
    }

    public ContentDalverixSiteConfig findBySourcePath(Session session, String sourcePath) throws RepositoryException {
        return findForSourcePath(findAll(session), sourcePath);
    }

    /**
     * Returns null, without throwing, when there are no configs or no match; ties go to the config
     * whose name sorts first.
     */
    private static ContentDalverixSiteConfig findForSourcePath(List<ContentDalverixSiteConfig> contentDalverixSiteConfigs, String sourcePath) {
        if (CollectionUtils.isEmpty(contentDalverixSiteConfigs)) {
            LOGGER.trace("No configs found.");
            return null;
        }

        for (ContentDalverixSiteConfig siteConfig : contentDalverixSiteConfigs) {
            if (siteConfig.fitsBySourcePath(sourcePath)) {
                LOGGER.trace("Config is {} for path {}.", siteConfig, sourcePath);
                return siteConfig;
            }
        }

        LOGGER.trace("There are no configs matching the source path '{}'.", sourcePath);
        return null;
    }

    /**
     * True when some config matches all three credentials.
     */
    boolean isAuthenticateDataValid(String projectId, String userId, String userSecret) throws RepositoryException {
        return getConfigByProjectIdUserIdUserSecret(projectId, userId, userSecret).isPresent();
    }

    public Optional<ContentDalverixSiteConfig> getConfigByProjectIdUserIdUserSecret(String projectId, String userId, String userSecret) throws RepositoryException {
        List<ContentDalverixSiteConfig> contentDalverixSiteConfigList = findAll();
        // An empty credential returns absent at once, so a config with an empty stored value can
        // never match.
        if (CollectionUtils.isEmpty(contentDalverixSiteConfigList) || StringUtils.isEmpty(userSecret)
                || StringUtils.isEmpty(userId) || StringUtils.isEmpty(projectId)) {
            return Optional.absent();
        }
        for (ContentDalverixSiteConfig contentDalverixSiteConfig : contentDalverixSiteConfigList) {
            // The user and project ids compare case-insensitively, while the secret must match
            // exactly. With no match, the loop falls through to absent.
            if (!(userId.equalsIgnoreCase(contentDalverixSiteConfig.getGeneralUserId())
                    && secretsMatch(userSecret, contentDalverixSiteConfig.getGeneralUserSecret())
                    && projectId.equalsIgnoreCase(contentDalverixSiteConfig.getGeneralProjectId()))) {
                continue;
            }
            return Optional.of(contentDalverixSiteConfig);
        }
        return Optional.absent();
    }

    private static boolean secretsMatch(String given, String expected) {
        if (given == null || expected == null) {
            return false;
        }
        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first byte that
        // differs; a null on either side never matches.
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Callbacks run from onEvent after every batch of tracked repository changes, once the cache
     * has been cleared.
     */
    public void addListener(final Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(final Runnable listener) {
        listeners.remove(listener);
    }

    protected void bindContentDalverixSiteConfigRepository(ContentDalverixSiteConfigRepository contentDalverixSiteConfigRepository) {
        this.contentDalverixSiteConfigRepository = contentDalverixSiteConfigRepository;
    }

    protected void unbindContentDalverixSiteConfigRepository(ContentDalverixSiteConfigRepository contentDalverixSiteConfigRepository) {
        // Clears the field only while it still holds the same instance, so a replacement that was
        // bound first survives.
        if (this.contentDalverixSiteConfigRepository == contentDalverixSiteConfigRepository) {
            this.contentDalverixSiteConfigRepository = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindSiteConfigCacheService(SiteConfigCacheService siteConfigCacheService) {
        this.siteConfigCacheService = siteConfigCacheService;
    }

    protected void unbindSiteConfigCacheService(SiteConfigCacheService siteConfigCacheService) {
        if (this.siteConfigCacheService == siteConfigCacheService) {
            this.siteConfigCacheService = null;
        }
    }
}
