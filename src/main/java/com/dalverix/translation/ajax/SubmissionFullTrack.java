/*
 * Presents one submission as a read-only view for JSON output: almost every getter reads the
 * wrapped submission at call time, while the target locale and target path are held here and
 * filled in through setters. Dates become display strings, and absent ones become null.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.dalverix.dto.submission.Submission;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.text.SimpleDateFormat;
import java.util.Date;

class SubmissionFullTrack extends SubmissionShortTrack {

    private Submission submission;
    private String targetLocale;
    private String targetPath;

    SubmissionFullTrack(Submission submission) {
        this.submission = submission;
    }

    public String getSourcePath() {
        return submission.getSourcePath();
    }

    public String getSubmitterId() {
        return submission.getSubmitterId();
    }

    /**
     * Reads the submission's own target locale, unlike getTargetLocale, which returns the
     * separately set field and is serialized under the key target_locale.
     */
    public String getLocale() {
        return submission.getTargetLocale();
    }

    @JsonProperty("target_locale")
    public String getTargetLocale() {
        return targetLocale;
    }

    public void setTargetLocale(String targetLocale) {
        this.targetLocale = targetLocale;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getState() {
        return submission.getState().getDescription();
    }

    public String getFileUri() {
        return submission.getFileUri();
    }

    public DalverixSiteConfigType getConfigType() {
        return submission.getConfigType();
    }

    public String getJcrTitle() {
        return submission.getJcrTitle();
    }

    /**
     * An absent submitted date maps to null rather than a string; a present one is formatted by
     * toFormattedDate.
     */
    public String getSubmitted() {
        return submission.getSubmitted().transform(toFormattedDate()).orNull();
    }

    public String getApplied() {
        return submission.getApplied().transform(toFormattedDate()).orNull();
    }

    @Override
    public double getProgress() {
        return submission.getProgress();
    }

    @Override
    public int getWordCount() {
        return submission.getWordCount();
    }

    public String getNodePath() {
        return submission.getNodePath();
    }

    /**
     * Builds a new SimpleDateFormat on each call, giving day.month.year hours:minutes with two
     * digits each for day, month, hour and minute, in the JVM default time zone.
     */
    private static Function<Date, String> toFormattedDate() {
        return new Function<Date, String>() {
            @Override
            public String apply(Date date) {
                return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
            }
        };
    }
}
