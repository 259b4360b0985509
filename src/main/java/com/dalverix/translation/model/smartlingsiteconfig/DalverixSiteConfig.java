/*
 * Loads a translation site configuration from a repository node and serves its settings, source
 * locale and per-language target entries. The constructor copies the node's properties into a
 * ContentHolder buffer, resolves the source locale from the stored source locale path, then asks
 * the subclass's getTargetInfo for an entry per child node, keeping only entries whose CQ locale
 * resolved. Getters and setters go through the buffer, and save writes the buffered values onto
 * the node. Locale lookups translate between CQ locale names and the Dalverix locales held by the
 * entries, and mapToTargetPath hands the found entry to the subclass's path rule.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.DalverixProjectConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DalverixSiteConfig implements DalverixProjectConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixSiteConfig.class);

    /**
     * Key under which the node name is buffered; getName reads it back.
     */
    private static final String NAME = "name";

    /**
     * Names of properties on the configuration node, used as keys in the buffer.
     */
    public static final String CONFIG_ID = "configId";
    public static final String CONFIG_NAME = "configName";
    public static final String CONFIG_TYPE = "configType";
    public static final String GENERAL_PROJECT_ID = "generalProjectId";
    public static final String USER_SECRET = "generalUserSecret";
    public static final String USER_ID = "generalUserId";
    public static final String CALLBACK_URL = "callbackUrl";
    public static final String RETRIEVAL_TYPE = "retrievalType";
    public static final String FILE_TYPES = "fileTypes";
    public static final String SOURCE_PATH = "sourcePath";
    public static final String SOURCE_LOCALE_PATH = "sourceLocalePath";
    public static final String SERVER_URI = "serverUri";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String PATH = "path";

    private final List<TargetInfo> baseTargetInfoList = Lists.newArrayList();
    /**
     * Properties skipped when buffering, so save never writes them back through the holder; the
     * asset subclass reads and writes fileTypes itself.
     */
    private final List<String> innerJcrProps = Lists.newArrayList(
            "jcr:primaryType",
            FILE_TYPES);
    /**
     * Stays null when no source locale path is set or the node at that path does not exist.
     */
    private CqLocale sourceLocale;
    private ContentHolder content;

    /**
     * Protected so subclasses can read further properties and write extra ones in their own save.
     */
    protected Node contentNode;

    public DalverixSiteConfig(Node contentNode) throws RepositoryException {
        this.contentNode = contentNode;
        if (contentNode == null) {
            return;
        }

        content = new ContentHolder(contentNode);

        PropertyIterator properties = contentNode.getProperties();
        // Without a property iterator nothing is buffered, and no locale or target entries are
        // loaded.
        if (properties == null) {
            return;
        }

        // Order matters: initializeLocale reads the source locale path from the buffer filled
        // here, and getTargetInfo is called last while subclass fields are still unassigned, so
        // implementations must not depend on them.
        initializeContent(properties);
        initializeLocale();
        initializeTargetInfoList();
    }

    @Override
    public String getProjectId() {
        return getGeneralProjectId();
    }

    @Override
    public String getUserSecret() {
        return getGeneralUserSecret();
    }

    @Override
    public String getUserId() {
        return getGeneralUserId();
    }

    public Node getContentNode() {
        return this.contentNode;
    }

    public String getName() {
        // orNull turns a missing key into null, as in the other simple getters here.
        return content.getString(NAME).orNull();
    }

    public String getPath() {
        return content.getString(PATH).orNull();
    }

    public String getConfigId() {
        return content.getString(CONFIG_ID).orNull();
    }

    public void setConfigId(final String configId) throws RepositoryException {
        // Setters only change the buffer; nothing reaches the node until save.
        content.put(CONFIG_ID, configId);
    }

    public String getConfigName() {
        return content.getString(CONFIG_NAME).orNull();
    }

    public void setConfigName(final String configName) throws RepositoryException {
        content.put(CONFIG_NAME, configName);
    }

    public DalverixSiteConfigType getConfigType() {
        final Optional<String> configType = content.getString(CONFIG_TYPE);
        // An unset type reads as null; a stored name is converted with valueOf, and setConfigType
        // stores name(), so the two round-trip.
        return configType.isPresent() ? DalverixSiteConfigType.valueOf(configType.get()) : null;
    }

    public void setConfigType(final DalverixSiteConfigType configType) throws RepositoryException {
        content.put(CONFIG_TYPE, configType.name());
    }

    public String getGeneralProjectId() {
        return content.getString(GENERAL_PROJECT_ID).orNull();
    }

    public void setGeneralProjectId(String generalProjectId) throws RepositoryException {
        content.put(GENERAL_PROJECT_ID, generalProjectId);
    }

    public String getGeneralUserSecret() {
        return content.getString(USER_SECRET).orNull();
    }

    public void setGeneralUserSecret(String generalUserSecret) throws RepositoryException {
        content.put(USER_SECRET, generalUserSecret);
    }

    public String getGeneralUserId() {
        return content.getString(USER_ID).orNull();
    }

    public void setGeneralUserId(String generalUserId) throws RepositoryException {
        content.put(USER_ID, generalUserId);
    }

    public String getCallbackUrl() {
        return content.getString(CALLBACK_URL).orNull();
    }

    public void setCallbackUrl(String callbackUrl) throws RepositoryException {
        content.put(CALLBACK_URL, callbackUrl);
    }

    public String getRetrievalType() {
        return content.getString(RETRIEVAL_TYPE).orNull();
    }

    public void setRetrievalType(String retrievalType) throws RepositoryException {
        content.put(RETRIEVAL_TYPE, retrievalType);
    }

    public String getSourcePath() {
        return content.getString(SOURCE_PATH).orNull();
    }

    public void setSourcePath(String sourcePath) throws RepositoryException {
        content.put(SOURCE_PATH, sourcePath);
    }

    public String getServerUri() {
        return content.getString(SERVER_URI).orNull();
    }

    public void setServerUri(final String serverUri) throws RepositoryException {
        content.put(SERVER_URI, serverUri);
    }

    public String getLogin() {
        return content.getString(LOGIN).orNull();
    }

    public void setLogin(final String login) throws RepositoryException {
        content.put(LOGIN, login);
    }

    public String getPassword() {
        return content.getString(PASSWORD).orNull();
    }

    public void setPassword(final String password) throws RepositoryException {
        content.put(PASSWORD, password);
    }

    public String getSourceLocalePath() {
        return content.getString(SOURCE_LOCALE_PATH).orNull();
    }

    public void setSourceLocalePath(String sourceLocalePath) throws RepositoryException {
        content.put(SOURCE_LOCALE_PATH, sourceLocalePath);
    }

    public CqLocale getSourceLocale() {
        return sourceLocale;
    }

    /**
     * Returns the live list, so changes made by callers alter what every lookup sees.
     */
    public List<TargetInfo> getBaseTargetInfoList() {
        return baseTargetInfoList;
    }

    public boolean fitsBySourcePath(final String path) {
        final Optional<String> sourcePathIfPresent = content.getString(SOURCE_PATH);
        if (StringUtils.isNotEmpty(sourcePathIfPresent.orNull())) {
            final String sourcePath = sourcePathIfPresent.get();
            // Appending "/" keeps sibling folders out: with source "/content/site",
            // "/content/site" and "/content/site/page" match but "/content/site2" does not.
            final String sourcePathAsDirectory = sourcePath.endsWith("/") ? sourcePath : sourcePath + "/";
            return path.equals(sourcePathIfPresent.orNull()) || path.startsWith(sourcePathAsDirectory);
        }

        // An unset or empty source path matches nothing.
        return false;
    }

    /**
     * Subclasses override this to return the same entries cast to their own target-info type.
     */
    public List<? extends TargetInfo> getTargetInfoList() {
        return getBaseTargetInfoList();
    }

    /**
     * CQ locale names compare case-insensitively, so "en_us" finds an entry for "en_US"; the first
     * match in list order wins and null means none.
     */
    public TargetInfo findTargetInfoByCqLocale(final String lang) {
        for (TargetInfo info : getTargetInfoList()) {
            final CqLocale targetCqLocale = info.getCqLocale();
            if (targetCqLocale != null && lang.equalsIgnoreCase(targetCqLocale.getLocale())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Converts CQ locale names to the Dalverix locales of their target entries, keeping input
     * order and duplicates; names with no entry are logged and dropped, so the result can be
     * shorter than the input.
     */
    public List<String> filterOutDalverixLocales(List<String> targetLanguages) throws RepositoryException {
        final List<String> localesToApprove = new ArrayList<String>();
        for (String targetLanguage: targetLanguages) {
            TargetInfo targetInfo = findTargetInfoByCqLocale(targetLanguage);
            if (null != targetInfo) {
                localesToApprove.add(targetInfo.getLocale());
            } else {
                LOGGER.warn("'{}' is not a target CQ language for config {}.", targetLanguage, this);
            }
        }
        return localesToApprove;
    }

    /**
     * Returns the input CQ names that have a target entry, unchanged and in input order; unknown
     * names are logged and dropped.
     */
    public Collection<String> filterOutCqLocales(Collection<String> targetLanguages) throws RepositoryException {
        List<String> result = new ArrayList<String>(targetLanguages.size());
        for (String targetLanguage: targetLanguages) {
            final TargetInfo targetInfo = findTargetInfoByCqLocale(targetLanguage);
            if (targetInfo != null) {
                result.add(targetLanguage);
            } else {
                LOGGER.warn("'{}' is not a target CQ language for config {}.", targetLanguage, this);
            }
        }
        return result;
    }

    /**
     * Writes buffered values onto the node; it does not itself call Session.save.
     */
    public void save() {
        content.save();
    }

    @Override
    public String toString() {
        return "DalverixSiteConfig{" +
            "sourceLocale=" + (sourceLocale == null ? null : sourceLocale.getLocale()) +
            ", baseTargetInfoList=" + baseTargetInfoList +
            ", content=" + content +
            '}';
    }

    /**
     * Map content path to a target path according to content type and config.
     */
    public String mapToTargetPath(final String contentPath, final String locale) throws DalverixConfigException {
        LOGGER.trace("Get target path for \n\tlocale: {}\n\tconfig: {}", locale, this);
        TargetInfo targetInfo = findTargetInfoByCqLocale(locale);
        // A locale with no target entry fails here, before the subclass rule runs, so this route
        // hands subclasses a non-null entry.
        if (targetInfo == null) {
            throw new DalverixConfigException(String.format("Target info was not found for locale %s in config %s", locale, getConfigName()));
        }

        return mapToTargetPath(targetInfo, contentPath);
    }

    /**
     * Each subclass defines how a content path becomes the target path for one entry;
     * package-private, so outside callers go through the locale-based overload above.
     */
    abstract String mapToTargetPath(final TargetInfo targetInfo, final String contentPath) throws DalverixConfigException;

    /**
     * Return Dalverix language key which corresponds to CQ lang specified.
     * @param cqLocale CQ language code
     * @return Dalverix language key
     */
    public Optional<String> getDalverixLocale(String cqLocale) {
        // Scans the base list in order; the first entry whose CQ locale name matches
        // case-insensitively supplies the Dalverix locale.
        for (final TargetInfo targetLocale : getBaseTargetInfoList()) {
            // getCqLocale is non-null for every listed target, because loading drops the others.
            if (cqLocale.equalsIgnoreCase(targetLocale.getCqLocale().getLocale())) {
                return Optional.of(targetLocale.getLocale());
            }
        }
        return Optional.absent();
    }

    /**
     * Return CQ Locale which corresponds to Dalverix Locale specified.
     * @param dalverixLocale Dalverix language code
     * @return CQ language key
     */
    public Optional<String> getCqLocale(String dalverixLocale) {
        final List<TargetInfo> targetInfoList = getBaseTargetInfoList();
        for (final TargetInfo targetInfo : targetInfoList) {
            // Case-insensitive, against the locale that getDalverixLocale(cqLocale) sends out.
            if (targetInfo.getLocale().equalsIgnoreCase(dalverixLocale)) {
                // Returns the CQ locale name of the first matching entry.
                return Optional.of(targetInfo.getCqLocale().getLocale());
            }
        }
        return Optional.absent();
    }

    protected abstract TargetInfo getTargetInfo(Node node) throws RepositoryException;

    /**
     * Child nodes become target entries through the subclass factory; entries without a resolved
     * CQ locale are logged with their Dalverix locale and CQ locale path and left out.
     */
    private void initializeTargetInfoList() throws RepositoryException {
        NodeIterator iterator = contentNode.getNodes();
        while (iterator.hasNext()) {
            TargetInfo targetInfo = getTargetInfo(iterator.nextNode());
            if (targetInfo.getCqLocale() != null) {
                baseTargetInfoList.add(targetInfo);
            } else {
                LOGGER.warn("Can't find corresponding locale for dalverix locale {}, for given path='{}'", targetInfo
                        .getDalverixLocale(), targetInfo.getCqLocalePath());
            }
        }
    }

    private void initializeLocale() throws RepositoryException {
        String sourceLocPath = getSourceLocalePath();
        // nodeExists is checked first because Session.getNode throws for a missing path.
        if (StringUtils.isNotEmpty(sourceLocPath) && contentNode.getSession().nodeExists(sourceLocPath)) {
            // Resolved through the config node's session; a missing node leaves the locale unset.
            Node sourceLocaleNode = contentNode.getSession().getNode(sourceLocPath);
            sourceLocale = new CqLocale(sourceLocaleNode);
        }
    }

    private void initializeContent(PropertyIterator properties) throws RepositoryException {
        while (properties.hasNext()) {
            Property next = properties.nextProperty();
            if (innerJcrProps.contains(next.getName())) {
                continue;
            }
            if (next.isMultiple()) {
                // Multi-valued properties are flattened into one comma-joined string, so values
                // "de" and "fr" are buffered as "de,fr".
                final Value[] values = next.getValues();
                final String[] strings = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    strings[i] = values[i].getString();
                }
                content.put(next.getName(), Joiner.on(",").join(strings));
            } else {
                // Single values keep their original JCR type in the buffer.
                content.put(next.getName(), next.getValue());
            }
        }
        // Put last, so the node's own name and path override properties called name or path.
        content.put(NAME, contentNode.getName());
        content.put(PATH, contentNode.getPath());
    }

    /**
     * Wrapper for JCR Node content. Proxies around JCR Node and related Session. Also buffers all values. On save
     * they will be applied all at once.
     */
    private static final class ContentHolder {
        private static final Logger LOGGER = LoggerFactory.getLogger(ContentHolder.class);
        private final Node contentNode;
        /**
         * Keyed by property name; values stay JCR Values so save can set them without conversion,
         * and getString converts on read.
         */
        private final Map<String, Value> content = Maps.newHashMap();
        private final ValueFactory valueFactory;

        ContentHolder(final Node contentNode) throws RepositoryException {
            // requireNonNull fails at once with a message when built without a node.
            this.contentNode = Objects.requireNonNull(contentNode, "Node can not be null");
            // The value factory comes from the node's session, so String and Boolean puts create
            // values for that repository.
            valueFactory = contentNode.getSession().getValueFactory();
        }

        public void put(final String key, final String value) throws RepositoryException {
            // Overwrites any earlier value under the same key; the last put is what save writes.
            content.put(key, valueFactory.createValue(value));
        }

        public void put(final String key, final Value value) throws RepositoryException {
            content.put(key, value);
        }

        public void put(final String key, final Boolean value) throws RepositoryException {
            content.put(key, valueFactory.createValue(value));
        }

        public Optional<String> getString(final String key) {
            final Optional<Value> optional = get(key);
            try {
                // A value that cannot be read as a string is logged and treated as absent rather
                // than thrown.
                return optional.isPresent() ? Optional.of(optional.get().getString()) : Optional.<String>absent();
            } catch (RepositoryException e) {
                LOGGER.error("Dalverix content can't be loaded", e);
                return Optional.absent();
            }
        }

        Optional<Boolean> getBoolean(final String key) {
            final Optional<Value> optional = get(key);
            try {
                return optional.isPresent() ? Optional.of(optional.get().getBoolean()) : Optional.<Boolean>absent();
            } catch (RepositoryException e) {
                LOGGER.error("Dalverix content can't be loaded", e);
                return Optional.absent();
            }
        }

        public void save() {
            try {
                // A session that is no longer live ends the save without writing anything.
                if (!contentNode.getSession().isLive())
                    return;
            } catch (RepositoryException e) {
                LOGGER.error("Dalverix content can't be saved", e);
            }
            // Each property is written on its own; a failing one is logged and the rest are still
            // attempted.
            for (Map.Entry<String, Value> entry : content.entrySet()) {
                try {
                    contentNode.setProperty(entry.getKey(), entry.getValue());
                } catch (RepositoryException e) {
                    LOGGER.error("Can not write property '{}'", entry.getKey(), e);
                }
            }
        }

        @Override
        public String toString() {
            return contentAsString().toString();
        }

        private Map<String, String> contentAsString() {
            // Password entries are left out of the string form entirely.
            final Map<String, Value> withoutPassword = Maps.filterEntries(content, new Predicate<Map.Entry<String, Value>>() {
                @Override
                public boolean apply(final Map.Entry<String, Value> input) {
                    return !PASSWORD.equals(input.getKey());
                }
            });
            // Built as Guava views over the live buffer, so each toString reflects the current
            // values.
            return Maps.transformEntries(withoutPassword, new Maps.EntryTransformer<String, Value, String>() {
                @Override
                public String transformEntry(String key, Value input) {
                    try {
                        if (USER_SECRET.equals(key)) {
                            final String userSecret = input.getString();
                            //UserSecret should be hidden, mask the last 12 symbols
                            if (userSecret.length() > 12) {
                                // A 20-character secret keeps its first 8 characters and ends in
                                // twelve X; with 12 or fewer characters only twelve X show, so the
                                // length is not revealed.
                                return userSecret.replaceAll(".{12}$", "XXXXXXXXXXXX");
                            }
                            return "XXXXXXXXXXXX";
                        }
                        return input.getString();
                    } catch (RepositoryException e) {
                        LOGGER.error("Site config content can't be represented as strings'", e);
                        // Falls back to the Value's own toString when reading fails.
                        return input.toString();
                    }
                }
            });
        }

        private Optional<Value> get(final String key) {
            // fromNullable means a key never put reads as absent.
            return Optional.fromNullable(content.get(key));
        }
    }
}
