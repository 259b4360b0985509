/*
 * Mutable holder for one translation request: the source and excluded paths, the target locales,
 * the flags and the optional job details. The string constants name several of these values. Each
 * list getter wraps its field in an unmodifiable view without copying it, so calling it before the
 * matching setter throws NullPointerException. The job UID, name, description and due date come
 * back as Optionals that are absent while unset.
 */
package com.dalverix.translation;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Contains parameters necessary to translate pages.
 */
public class TranslationParameters {
    public static final String TARGET_LOCALES_PARAM = "targetLocales";
    public static final String BULK_PARAM = "bulk";
    public static final String AUTHORIZE_PARAM = "authorize";
    public static final String USE_PUBLISHED_REVISION_PARAM = "usePublishedRevision";
    public static final String TRANSLATION_JOB_UID_PARAM = "translationJobUid";
    public static final String JOB_NAME_PARAM = "jobName";
    public static final String JOB_DESCRIPTION_PARAM = "jobDescription";
    public static final String JOB_DUE_DATE_PARAM = "jobDueDate";

    private List<String> paths;
    private List<String> excludedPaths;
    private List<String> targetLocales;
    private boolean bulk;
    private boolean authorize;
    /**
     * A boxed Boolean, so null means "not given", unlike bulk and authorize, which default to
     * false.
     */
    private Boolean usePublishedRevision;
    private String translationJobUid;
    private String jobName;
    private String jobDescription;
    private Date jobDueDate;

    /**
     * Defaults to an empty string rather than null.
     */
    private String userName = "";

    public List<String> getPaths() {
        // The view is backed by the caller's list, so later changes to that list show through
        // here.
        return Collections.unmodifiableList(paths);
    }

    public void setPaths(List<String> paths) {
        this.paths = paths;
    }

    public List<String> getExcludedPaths() {
        return Collections.unmodifiableList(excludedPaths);
    }

    public void setExcludedPaths(List<String> excludedPaths) {
        this.excludedPaths = excludedPaths;
    }

    public boolean isBulk() {
        return bulk;
    }

    public void setBulk(boolean bulk) {
        this.bulk = bulk;
    }

    public Boolean getUsePublishedRevision() {
        return usePublishedRevision;
    }

    public void setUsePublishedRevision(Boolean usePublishedRevision) {
        this.usePublishedRevision = usePublishedRevision;
    }

    public List<String> getTargetLocales() {
        return Collections.unmodifiableList(targetLocales);
    }

    public void setTargetLocales(List<String> targetLocales) {
        this.targetLocales = targetLocales;
    }

    public boolean isAuthorize() {
        return authorize;
    }

    public void setAuthorize(boolean authorize) {
        this.authorize = authorize;
    }
    
    /**
     * Absent until a non-null UID is set; setting null makes it absent again.
     */
    public Optional<String> getTranslationJobUid() {
        return Optional.fromNullable(translationJobUid);
    }

    public void setTranslationJobUid(String translationJobUid) {
        this.translationJobUid = translationJobUid;
    }

    public Optional<String> getJobName() {
        return Optional.fromNullable(jobName);
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Optional<String> getJobDescription() {
        return Optional.fromNullable(jobDescription);
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    /**
     * Returns the same Date instance that was stored, so changes made to it by the caller affect
     * this object.
     */
    public Optional<Date> getJobDueDate() {
        return Optional.fromNullable(jobDueDate);
    }

    public void setJobDueDate(Date jobDueDate) {
        this.jobDueDate = jobDueDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
