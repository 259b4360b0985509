/*
 * Lists, looks up, saves and deletes site configurations of four kinds (content, digital asset,
 * dictionary, tag), kept as JCR nodes under a configurable root. Reads fan out to one service per
 * kind and merge the results; a source-path lookup tries the kinds in enum order, and a
 * target-path lookup picks the deepest matching target. save writes the config node, then one
 * child node per target locale, then has the repository remove the other children. save and delete
 * both clear the site-config cache afterwards. activate has to run first, since it reads the root
 * path and hands it statically to the content service.
 */
package com.dalverix.translation.service.smartlingsiteconfig.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.dalverix.services.cache.SiteConfigCacheService;
import com.dalverix.translation.dao.smartlingsiteconfig.DalverixSiteConfigRepository;
import com.dalverix.translation.dto.DalverixSiteConfigDto;
import com.dalverix.translation.dto.TargetInfoDto;
import com.dalverix.translation.model.smartlingsiteconfig.ContentDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.ContentTargetInfo;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryTargetInfo;
import com.dalverix.translation.model.smartlingsiteconfig.DigitalAssetDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DigitalAssetTargetInfo;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TagDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.TagTargetInfo;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.smartlingsiteconfig.ConfigNameComparator;
import com.dalverix.translation.service.smartlingsiteconfig.ContentDalverixSiteConfigService;
import com.dalverix.translation.service.smartlingsiteconfig.DictionaryDalverixSiteConfigService;
import com.dalverix.translation.service.smartlingsiteconfig.DigitalAssetDalverixSiteConfigService;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;
import com.dalverix.translation.service.smartlingsiteconfig.TagDalverixSiteConfigService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;

/**
 * Service for Dalverix site configurations CRUD operations
 */
@Service(DalverixSiteConfigService.class)
@Component(label = "Dalverix - Site Configuration Service", description = "Used to get Dalverix sites configuration", metatype = true)
public class DalverixSiteConfigServiceImpl implements DalverixSiteConfigService {

    /**
     * Dalverix site configuration root node path property
     */
    @Property(value = "/etc/dalverix/configuration",
            label = "Dalverix site configs root",
            description = "Dalverix site configs root node path")
    public static final String PROPERTY_DALVERIX_SITE_CONFIGS_ROOT_PATH = "com.dalverix.translation.service.smartlingsiteconfigs.rootpath";

    /**
     * Prefix of generated node names; with the 12-character random suffix below, a new name is
     * "config_" followed by 12 letters or digits, 19 characters in all.
     */
    private static final String NODE_NAME_PREFIX = "config_";
    private static final int NODE_NAME_SUFFIX_LENGTH = 12;

    /**
     * Root node under which config nodes live. activate reads it from the OSGi property; it is
     * passed explicitly to the dictionary, tag and repository calls, while the content service
     * gets it through a static setter.
     */
    private String dalverixSiteConfigRootPath;

    @Reference
    private DalverixSiteConfigRepository dalverixSiteConfigRepository;

    /**
     * One lookup service per config kind: findAll merges the four results, and findBySourcePath
     * dispatches to one of them by type.
     */
    @Reference
    private ContentDalverixSiteConfigService contentDalverixSiteConfigService;

    @Reference
    private DigitalAssetDalverixSiteConfigService digitalAssetDalverixSiteConfigService;

    @Reference
    private DictionaryDalverixSiteConfigService dictionaryDalverixSiteConfigService;

    @Reference
    private TagDalverixSiteConfigService tagDalverixSiteConfigService;

    /**
     * Used only by the overloads without a Session argument; each opens a service session and logs
     * it out in a finally block.
     */
    @Reference
    private SlingRepository repository;

    /**
     * Passed only to DictionaryDalverixSiteConfig when save builds a dictionary config.
     */
    @Reference
    private SessionResolver sessionResolver;

    /**
     * Cleared at the end of delete and save, so the clear is skipped when either of them throws
     * first.
     */
    @Reference
    private SiteConfigCacheService siteConfigCacheService;

    /**
     * The content service's calls in this class take no root path, so the static setter is how it
     * receives one; it runs on every activation, so the latest activation's value applies.
     */
    @Activate
    protected void activate(Map<String, Object> properties) {
        dalverixSiteConfigRootPath = (String) properties.get(PROPERTY_DALVERIX_SITE_CONFIGS_ROOT_PATH);
        ContentDalverixSiteConfigService.setDalverixSiteConfigRootPath(dalverixSiteConfigRootPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DalverixSiteConfig> findAll(Session session) throws RepositoryException {
        List<DalverixSiteConfig> dalverixSiteConfigs = new ArrayList<>();
        dalverixSiteConfigs.addAll(contentDalverixSiteConfigService.findAll(session));
        dalverixSiteConfigs.addAll(digitalAssetDalverixSiteConfigService.findAll(session));
        dalverixSiteConfigs.addAll(dictionaryDalverixSiteConfigService.findAll(session, dalverixSiteConfigRootPath));
        dalverixSiteConfigs.addAll(tagDalverixSiteConfigService.findAll(session, dalverixSiteConfigRootPath));

        // Sorting is skipped only for an empty list, so callers get ConfigNameComparator order
        // whenever there is something to return.
        if (CollectionUtils.isNotEmpty(dalverixSiteConfigs)) {
            Collections.sort(dalverixSiteConfigs, new ConfigNameComparator());
        }

        return dalverixSiteConfigs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DalverixSiteConfig> findAll() throws RepositoryException {
        // The finally block logs out the session even if the lookup throws, so each call closes
        // the session it opened.
        Session session = repository.loginService(null, null);
        try {
            return findAll(session);
        } finally {
            session.logout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DalverixSiteConfig findBySourcePath(String sourcePath) throws RepositoryException {
        Session session = repository.loginService(null, null);
        try {
            return findBySourcePath(session, sourcePath);
        } finally {
            session.logout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DalverixSiteConfig findBySourcePath(String sourcePath, DalverixSiteConfigType configType) throws RepositoryException {
        Session session = repository.loginService(null, null);
        try {
            return findBySourcePath(session, sourcePath, configType);
        } finally {
            session.logout();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DalverixSiteConfig findBySourcePath(Session session, String sourcePath) throws RepositoryException {
        // Types are tried in enum declaration order and the first non-null result wins, so a path
        // configured under two kinds returns the kind declared earlier; null when no kind matches.
        for (DalverixSiteConfigType type : DalverixSiteConfigType.values()) {
            DalverixSiteConfig siteConfig = findBySourcePath(session, sourcePath, type);
            if (siteConfig != null) {
                return siteConfig;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DalverixSiteConfig findBySourcePath(Session session, String sourcePath, DalverixSiteConfigType configType)
            throws RepositoryException {
        // configType must be non-null, since null reaches configType.isDigital(). A type that
        // matches none of the branches leaves the result null. The content branch does not use the
        // session argument.
        DalverixSiteConfig siteConfig = null;
        if (DalverixSiteConfigType.CONTENT.equals(configType)) {
            siteConfig = contentDalverixSiteConfigService.findBySourcePath(sourcePath);
        } else if (configType.isDigital()) {
            siteConfig = digitalAssetDalverixSiteConfigService.findBySourcePath(session, sourcePath);
        } else if (DalverixSiteConfigType.DICTIONARY.equals(configType)) {
            siteConfig = dictionaryDalverixSiteConfigService.findBySourcePath(session, sourcePath, dalverixSiteConfigRootPath);
        } else if (DalverixSiteConfigType.TAG.equals(configType)) {
            siteConfig = tagDalverixSiteConfigService.findBySourcePath(session, sourcePath, dalverixSiteConfigRootPath);
        }
        return siteConfig;
    }

    /**
     * Returns the config and target info whose target path is the deepest ancestor-or-equal of
     * targetPath, or absent when none matches. It loads every config through findAll(), which
     * opens its own session.
     */
    @Override
    public Optional<Pair<DalverixSiteConfig, TargetInfo>> findByTargetPath(String targetPath) throws RepositoryException {
        List<Pair<DalverixSiteConfig, TargetInfo>> matches = new LinkedList<>();

        List<DalverixSiteConfig> siteConfigs = findAll();
        for (DalverixSiteConfig config : siteConfigs) {
            List<? extends TargetInfo> targetInfoList = config.getTargetInfoList();
            for (TargetInfo targetInfo : targetInfoList) {
                String targetPathFromTargetInfo = targetInfo.getTargetPath();
                // A path-segment test: "/content/fr" matches "/content/fr/page", not
                // "/content/french/page". Target infos with no target path are skipped.
                if (StringUtils.isNotEmpty(targetPathFromTargetInfo) && Text.isDescendantOrEqual(targetPathFromTargetInfo, targetPath)) {
                    matches.add(ImmutablePair.of(config, targetInfo));
                }
            }
        }

        // Every match is an ancestor-or-equal of the same path, so the matched target paths are
        // prefixes of one another, and string order equals depth order: "/content/fr" sorts before
        // "/content/fr/ca", which makes the last element the deepest match. Collections.sort is
        // stable, so two configs with the same target path keep findAll order, and the later one
        // wins.
        Collections.sort(matches, new Comparator<Pair<DalverixSiteConfig, TargetInfo>>() {
            @Override
            public int compare(Pair<DalverixSiteConfig, TargetInfo> o1, Pair<DalverixSiteConfig, TargetInfo> o2) {
                return o1.getRight().getTargetPath().compareTo(o2.getRight().getTargetPath());
            }
        });

        // With a null default, Iterables.getLast returns null for an empty list, and fromNullable
        // turns that into Optional.absent().
        return Optional.fromNullable(Iterables.getLast(matches, null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(Session session, String nodeName) throws RepositoryException {
        // The cache is cleared only after the repository delete returns; if it throws, the cache
        // is left as is.
        dalverixSiteConfigRepository.delete(session, nodeName, dalverixSiteConfigRootPath);
        siteConfigCacheService.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(Session session, DalverixSiteConfigDto dalverixSiteConfigDto) throws RepositoryException {
        // A null or empty configId means a new config and gets a generated name. Otherwise the
        // given id is reused as the node name, so the same child is looked up again.
        String nodeName = StringUtils.isEmpty(dalverixSiteConfigDto.getConfigId())
                ? NODE_NAME_PREFIX + RandomStringUtils.randomAlphanumeric(NODE_NAME_SUFFIX_LENGTH) : dalverixSiteConfigDto.getConfigId();

        Node childNodeByName = dalverixSiteConfigRepository.getChildNodeByName(session, nodeName, dalverixSiteConfigRootPath);

        DalverixSiteConfig dalverixSiteConfig;
        // The class follows the type name: CONTENT, any digital name, DICTIONARY, and everything
        // else falls to the tag class. The target-info branches below repeat this mapping and must
        // stay in step with it, or the casts in setFileTypes and setTargetPath fail.
        if (DalverixSiteConfigType.CONTENT.name().equals(dalverixSiteConfigDto.getConfigType())) {
            dalverixSiteConfig = new ContentDalverixSiteConfig(childNodeByName);
        } else if (DalverixSiteConfigType.isDigitalConfigName(dalverixSiteConfigDto.getConfigType())) {
            dalverixSiteConfig = new DigitalAssetDalverixSiteConfig(childNodeByName);
        } else if (DalverixSiteConfigType.DICTIONARY.name().equals(dalverixSiteConfigDto.getConfigType())) {
            dalverixSiteConfig = new DictionaryDalverixSiteConfig(childNodeByName, sessionResolver);
        } else {
            dalverixSiteConfig = new TagDalverixSiteConfig(childNodeByName);
        }

        // The id comes from the config object's getName(), not from the DTO, since the DTO's
        // configId is empty for a new config.
        dalverixSiteConfig.setConfigId(dalverixSiteConfig.getName());
        dalverixSiteConfig.setConfigName(dalverixSiteConfigDto.getConfigName());
        // valueOf throws IllegalArgumentException for a name that is no constant and
        // NullPointerException for null. So a name outside the enum fails here after falling into
        // the tag branch, before anything is saved.
        dalverixSiteConfig.setConfigType(DalverixSiteConfigType.valueOf(dalverixSiteConfigDto.getConfigType()));
        dalverixSiteConfig.setGeneralProjectId(dalverixSiteConfigDto.getGeneralProjectId());
        dalverixSiteConfig.setGeneralUserSecret(dalverixSiteConfigDto.getGeneralUserSecret());
        dalverixSiteConfig.setGeneralUserId(dalverixSiteConfigDto.getGeneralUserId());
        dalverixSiteConfig.setCallbackUrl(dalverixSiteConfigDto.getCallbackUrl());
        dalverixSiteConfig.setRetrievalType(dalverixSiteConfigDto.getRetrievalType());
        dalverixSiteConfig.setSourcePath(dalverixSiteConfigDto.getSourcePath());
        dalverixSiteConfig.setSourceLocalePath(dalverixSiteConfigDto.getSourceLocalePath());
        dalverixSiteConfig.setServerUri(dalverixSiteConfigDto.getServerUri());
        dalverixSiteConfig.setLogin(dalverixSiteConfigDto.getLogin());
        dalverixSiteConfig.setPassword(dalverixSiteConfigDto.getPassword());
        setFileTypes(dalverixSiteConfigDto, dalverixSiteConfig);

        // The session is saved once for the config itself, before its target-info children are
        // looked up beneath dalverixSiteConfig.getPath().
        dalverixSiteConfig.save();
        session.save();

        // Names of the target-info nodes written in this call, handed to removeOldChildren so it
        // can tell current target infos from others under the config.
        List<String> newTargetInfoNodeNames = new ArrayList<>();

        //store target info associated to site config
        for (TargetInfoDto targetInfoDto : dalverixSiteConfigDto.getTargetInfoList()) {
            String cqLocalePath = targetInfoDto.getCqLocalePath();
            // The node name is the last segment of cqLocalePath: "/content/site/fr_FR" gives
            // "fr_FR", and a value without "/" is used whole because lastIndexOf returns -1. Two
            // target infos with the same last segment share one node, and the later one's values
            // are written last. cqLocalePath must be non-null.
            String targetInfoNodeName = cqLocalePath.substring(cqLocalePath.lastIndexOf("/") + 1);

            newTargetInfoNodeNames.add(targetInfoNodeName);

            TargetInfo targetInfo;
            if (DalverixSiteConfigType.CONTENT.name().equals(dalverixSiteConfigDto.getConfigType())) {
                targetInfo = new ContentTargetInfo(dalverixSiteConfigRepository.getChildNodeByName(
                        session, targetInfoNodeName, dalverixSiteConfig.getPath()));
            } else if (DalverixSiteConfigType.isDigitalConfigName(dalverixSiteConfigDto.getConfigType())) {
                targetInfo = new DigitalAssetTargetInfo(dalverixSiteConfigRepository.getChildNodeByName(
                        session, targetInfoNodeName, dalverixSiteConfig.getPath()));
            } else if (DalverixSiteConfigType.DICTIONARY.name().equals(dalverixSiteConfigDto.getConfigType())) {
                targetInfo = new DictionaryTargetInfo(dalverixSiteConfigRepository.getChildNodeByName(
                        session, targetInfoNodeName, dalverixSiteConfig.getPath()));
            } else {
                targetInfo = new TagTargetInfo(dalverixSiteConfigRepository.getChildNodeByName(
                        session, targetInfoNodeName, dalverixSiteConfig.getPath()));
            }

            // Only content and digital-asset target infos get a target path here; dictionary and
            // tag target infos are saved without one from the DTO.
            setTargetPath(targetInfoDto, targetInfo, dalverixSiteConfigDto.getConfigType());

            targetInfo.setCqLocalePath(targetInfoDto.getCqLocalePath());

            targetInfo.setDalverixLocale(targetInfoDto.getDalverixLocale());

            targetInfo.save();
        }

        // Commits all target-info nodes before the repository is asked to remove the old children.
        session.save();

        dalverixSiteConfigRepository.removeOldChildren(session, dalverixSiteConfig, newTargetInfoNodeNames);
        siteConfigCacheService.clear();
    }

    /**
     * Only digital-asset configs store file types; for other kinds the DTO's file types are
     * ignored.
     */
    private void setFileTypes(DalverixSiteConfigDto dalverixSiteConfigDto, DalverixSiteConfig dalverixSiteConfig) throws RepositoryException {
        // The cast holds because save built a DigitalAssetDalverixSiteConfig for every digital
        // type name.
        if (DalverixSiteConfigType.isDigitalConfigName(dalverixSiteConfigDto.getConfigType())) {
            ((DigitalAssetDalverixSiteConfig) dalverixSiteConfig).setFileTypes(dalverixSiteConfigDto.getFileTypes());
        }
    }

    /**
     * The type is compared as a string, and the casts rely on save having built the matching
     * TargetInfo class for the same type name.
     */
    private void setTargetPath(TargetInfoDto targetInfoDto, TargetInfo targetInfo, String dalverixSiteConfigType) throws RepositoryException {
        String targetPath = targetInfoDto.getTargetPath();
        if (DalverixSiteConfigType.CONTENT.name().equals(dalverixSiteConfigType)) {
            ((ContentTargetInfo) targetInfo).setTargetPath(targetPath);
        } else if (DalverixSiteConfigType.isDigitalConfigName(dalverixSiteConfigType)) {
            ((DigitalAssetTargetInfo) targetInfo).setTargetPath(targetPath);
        }
    }

    /**
     * Returns the value stored by activate, which is null before activation.
     */
    @Override
    public String getDalverixSiteConfigRootPath() {
        return dalverixSiteConfigRootPath;
    }

    protected void bindDalverixSiteConfigRepository(DalverixSiteConfigRepository dalverixSiteConfigRepository) {
        this.dalverixSiteConfigRepository = dalverixSiteConfigRepository;
    }

    /**
     * Each unbind method clears its field only when the reference being removed is the one
     * currently held, so unbinding an old instance after a new one was bound leaves the new one in
     * place.
     */
    protected void unbindDalverixSiteConfigRepository(DalverixSiteConfigRepository repository) {
        if (dalverixSiteConfigRepository == repository) {
            dalverixSiteConfigRepository = null;
        }
    }

    protected void bindContentDalverixSiteConfigService(ContentDalverixSiteConfigService contentDalverixSiteConfigService) {
        this.contentDalverixSiteConfigService = contentDalverixSiteConfigService;
    }

    protected void unbindContentDalverixSiteConfigService(ContentDalverixSiteConfigService service) {
        if (contentDalverixSiteConfigService == service) {
            contentDalverixSiteConfigService = null;
        }
    }

    protected void bindDigitalAssetDalverixSiteConfigService(DigitalAssetDalverixSiteConfigService digitalAssetDalverixSiteConfigService) {
        this.digitalAssetDalverixSiteConfigService = digitalAssetDalverixSiteConfigService;
    }

    protected void unbindDigitalAssetDalverixSiteConfigService(DigitalAssetDalverixSiteConfigService service) {
        if (digitalAssetDalverixSiteConfigService == service) {
            digitalAssetDalverixSiteConfigService = null;
        }
    }

    protected void bindDictionaryDalverixSiteConfigService(DictionaryDalverixSiteConfigService dictionaryDalverixSiteConfigService) {
        this.dictionaryDalverixSiteConfigService = dictionaryDalverixSiteConfigService;
    }

    protected void unbindDictionaryDalverixSiteConfigService(DictionaryDalverixSiteConfigService service) {
        if (dictionaryDalverixSiteConfigService == service) {
            dictionaryDalverixSiteConfigService = null;
        }
    }

    protected void bindTagDalverixSiteConfigService(TagDalverixSiteConfigService tagDalverixSiteConfigService) {
        this.tagDalverixSiteConfigService = tagDalverixSiteConfigService;
    }

    protected void unbindTagDalverixSiteConfigService(TagDalverixSiteConfigService service) {
        if (tagDalverixSiteConfigService == service) {
            tagDalverixSiteConfigService = null;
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

    protected void bindSessionResolver(SessionResolver sessionResolver) {
        this.sessionResolver = sessionResolver;
    }

    protected void unbindSessionResolver(SessionResolver resolver) {
        if (sessionResolver == resolver) {
            sessionResolver = null;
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
