/*
 * Translation-submission record loaded from, or destined for, a JCR node. Four date properties and
 * the multi-valued locked-properties list get dedicated fields. Every other node property is kept
 * as a string in one map, and most accessors read and write that map by the constant names.
 * Numeric and enum values are parsed on each read, with defaults where a value is missing.
 * Equality and hashing cover only a fixed subset of the map-backed fields.
 */
package com.dalverix.dto.submission;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang3.StringUtils;

public class Submission {
    public static final String JCR_TITLE = "jcrTitle";
    public static final String SOURCE_PATH = "sourcePath";
    public static final String SUBMITTER_ID = "submitterId";
    public static final String STATE = "state";
    public static final String FILE_URI = "fileUri";
    public static final String CONFIG_TYPE = "configType";
    public static final String PROGRESS = "progress";
    public static final String WORD_COUNT = "word_count";
    public static final String ORIGINAL_LOCALE = "original_locale";
    public static final String TARGET_LOCALE = "target_locale";
    public static final String SUBMITTED = "submitted";
    public static final String APPLIED = "applied";
    public static final String REVISION = "revision";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String LOCKED_PROPERTIES = "lockedProperties";
    public static final String NAMESPACE = "namespace";

    public enum State {
        NEW("New"),
        CHANGED("Changed"),
        FAILED("Failed"),
        PUSHED("In translation"),
        PULLED("Completed"),
        CANCELED("Canceled"),
        DELETED("Deleted");

        private final String description;

        State(final String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Holds every node property not handled separately, keyed by its JCR name. It can contain
     * names beyond the constants above, and all of them are printed by toString.
     */
    private final Map<String, String> properties = Maps.newHashMap();
    private final Set<String> lockedProperties = new HashSet<>();
    private Date submitted = null;
    private Date applied = null;
    private Date created = null;
    private Date updated = null;
    private String nodePath;
    /**
     * Kept only in memory: the node constructor never sets it, so it starts false.
     */
    private boolean needFileUriModification = false;

    public Submission() {
    }

    /**
     * Dispatches on each property name: the four date names become Date fields and
     * lockedProperties is read as a multi-valued list. Everything else is stored as a single
     * string.
     */
    public Submission(final Node node) throws RepositoryException {
        nodePath = node.getPath();
        final PropertyIterator propertyIterator = node.getProperties();
        while (propertyIterator.hasNext()) {
            final Property property = propertyIterator.nextProperty();
            if (property.getName().equals(SUBMITTED)) {
                submitted = property.getDate().getTime();
            } else if (property.getName().equals(APPLIED)) {
                applied = property.getDate().getTime();
            } else if (property.getName().equals(CREATED)) {
                created = property.getDate().getTime();
            } else if (property.getName().equals(UPDATED)) {
                updated = property.getDate().getTime();
            } else if (property.getName().equals(LOCKED_PROPERTIES)) {
                // Each value of the multi-valued property is added as a string; duplicate values
                // collapse in the set.
                for (final Value value : property.getValues()) {
                    lockedProperties.add(value.getString());
                }
            } else {
                properties.put(property.getName(), property.getString());
            }
        }
    }

    public String getSourcePath() {
        return properties.get(SOURCE_PATH);
    }

    public void setSourcePath(final String sourcePath) {
        properties.put(SOURCE_PATH, sourcePath);
    }

    public Optional<Date> getCreated() {
        return Optional.fromNullable(created);
    }

    @VisibleForTesting
    void setCreated(Date created) {
        this.created = created;
    }

    public Optional<Date> getUpdated() {
        return Optional.fromNullable(updated);
    }

    @VisibleForTesting
    void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getSubmitterId() {
        return properties.get(SUBMITTER_ID);
    }

    public void setSubmitterId(final String submitterId) {
        properties.put(SUBMITTER_ID, submitterId);
    }

    public String getTargetLocale() {
        return properties.get(TARGET_LOCALE);
    }

    public void setTargetLocale(final String targetCqLocale) {
        properties.put(TARGET_LOCALE, targetCqLocale);
    }

    /**
     * A missing state reads as FAILED. A stored value that is not an exact constant name makes
     * valueOf throw IllegalArgumentException.
     */
    public State getState() {
        return properties.get(STATE) == null ? State.FAILED : State.valueOf(properties.get(STATE));
    }

    public void setState(final State state) {
        properties.put(STATE, state.name());
    }

    public String getFileUri() {
        return properties.get(FILE_URI);
    }

    public void setFileUri(final String fileUri) {
        properties.put(FILE_URI, fileUri);
    }

    /**
     * The stored text must match a DalverixSiteConfigType constant name exactly.
     */
    public DalverixSiteConfigType getConfigType() {
        // A missing config type passes null to valueOf, which throws NullPointerException.
        return DalverixSiteConfigType.valueOf(properties.get(CONFIG_TYPE));
    }

    public void setConfigType(final String configType) {
        properties.put(CONFIG_TYPE, configType);
    }

    public String getJcrTitle() {
        return properties.get(JCR_TITLE);
    }

    public void setJcrTitle(final String jcrTitle) {
        properties.put(JCR_TITLE, jcrTitle);
    }

    /**
     * Stored as text and parsed on each call; a missing value gives 0.0.
     */
    public Double getProgress() {
        return properties.get(PROGRESS) == null ? 0d : Double.valueOf(properties.get(PROGRESS));
    }

    /**
     * Treats progress as a fraction, so a stored "0.25" yields 25.0.
     */
    public double getProgressAsPercent() {
        return this.getProgress() * 100d;
    }

    /**
     * Calling toString on a null argument throws NullPointerException; the same applies to
     * setWordCount.
     */
    public void setProgress(final Double progress) {
        properties.put(PROGRESS, progress.toString());
    }

    /**
     * A missing value gives 0; text that is not an integer makes Integer.valueOf throw
     * NumberFormatException.
     */
    public Integer getWordCount() {
        return properties.get(WORD_COUNT) == null ? 0 : Integer.valueOf(properties.get(WORD_COUNT));
    }


    public void setWordCount(final Integer wordCount) {
        properties.put(WORD_COUNT, wordCount.toString());
    }

    public String getOriginalLocale() {
        return properties.get(ORIGINAL_LOCALE);
    }

    public void setOriginalLocale(final String originalLocale) {
        properties.put(ORIGINAL_LOCALE, originalLocale);
    }

    public Optional<Date> getSubmitted() {
        return Optional.fromNullable(submitted);
    }

    public void setSubmitted(final Date submitted) {
        this.submitted = submitted;
    }


    public Optional<Date> getApplied() {
        return Optional.fromNullable(applied);
    }

    public void setApplied(final Date applied) {
        this.applied = applied;
    }

    public String getRevision() {
        return properties.get(REVISION);
    }

    public void setRevision(final String revision) {
        properties.put(REVISION, revision);
    }

    public Boolean isNeedFileUriModification() {
        return needFileUriModification;
    }

    public void setNeedFileUriModification(final boolean needFileUriModification) {
        this.needFileUriModification = needFileUriModification;
    }

    public String getNodePath() {
        return nodePath;
    }

    @VisibleForTesting
    void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    /**
     * Returns the internal set itself, so changes made by the caller alter this submission.
     */
    public Set<String> getLockedProperties() {
        return lockedProperties;
    }

    public String getNamespace() {
        return properties.get(NAMESPACE);
    }

    public void setNamespace(final String namespace) {
        properties.put(NAMESPACE, namespace);
    }

    /**
     * Checks equals for fields from the jcr properties
     *
     * @param o object to compare
     * @return true, if fields are equal
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof Submission)) {
            return false;
        }

        final Submission that = (Submission) o;

        // Compares target locale, source path, state, submitter, file URI, raw config type text
        // and title. Dates, progress, word count, revision, namespace and locked properties are
        // ignored. Because getState maps a missing state to FAILED, a submission without a state
        // equals an otherwise identical FAILED one.
        return StringUtils.equals(getTargetLocale(), that.getTargetLocale()) &&
                StringUtils.equals(getSourcePath(), that.getSourcePath()) &&
                getState().equals(that.getState()) &&
                StringUtils.equals(that.getSubmitterId(), this.getSubmitterId()) &&
                StringUtils.equals(getFileUri(), that.getFileUri()) &&
                StringUtils.equals(properties.get(CONFIG_TYPE), that.properties.get(CONFIG_TYPE)) &&
                StringUtils.equals(getJcrTitle(), that.getJcrTitle());
    }

    @Override
    public int hashCode() {
        // Built only from field lengths, which keeps it consistent with equals: each field adds
        // length * 3 + 37, an unset one counting as 0. For example, a 5-character target locale
        // adds 52. Different values of equal length therefore collide.
        int result = 0;
        result += StringUtils.length(getTargetLocale()) * 3 + 37;
        result += StringUtils.length(getSourcePath()) * 3 + 37;
        // A missing state still contributes through getState's FAILED default: 6 * 3 + 37 = 55.
        result += getState().name().length() * 3 + 37;
        result += StringUtils.length(getSubmitterId()) * 3 + 37;
        result += StringUtils.length(getFileUri()) * 3 + 37;
        result += StringUtils.length(properties.get(CONFIG_TYPE)) * 3 + 37;
        result += StringUtils.length(getJcrTitle()) * 3 + 37;
        return result;
    }

    @Override
    public String toString() {
        // Prints only the map-backed properties, not the dates, locked properties or node path.
        return "Submission{" +
                "properties=" + properties +
                '}';
    }
}
