/*
 * Holds one row of a page's translation status table: the target language, its status, progress
 * and paths. A new instance starts as not submitted, with zero progress, an empty node path and no
 * preview. Status values are exposed as their display labels, and each status maps to an icon
 * colour through STATUS_ICON_MAP.
 */
package com.dalverix.translation.datasource;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PageShortTrack {

    /**
     * isSubmitted is false only for these two statuses. For example, a cancelled row counts as not
     * submitted, while a failed one counts as submitted.
     */
    public static final List<Status> NOT_SUBMITTED_STATUSES = Arrays.asList(Status.NOT_SENT, Status.CANCELED);

    /**
     * Covers all five Status constants, so getPageStatusIcon finds an entry for any non-null
     * status.
     */
    public static final Map<Status, Icon> STATUS_ICON_MAP = ImmutableMap.of(
            Status.CANCELED, Icon.CANCELED,
            Status.FAILED, Icon.FAILED,
            Status.IN_PROGRESS, Icon.IN_PROGRESS,
            Status.NOT_SENT, Icon.NOT_SENT,
            Status.TRANSLATED, Icon.TRANSLATED);

    private String targetPath;
    private String languageName;
    private Status pageStatus = Status.NOT_SENT;
    private double progress = 0D;
    private String nodePath = "";
    private boolean previewTranslation = false;
    private String locale;

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    /**
     * Returns the label, not the constant name: TRANSLATED gives "Completed". A null status set
     * through the setter makes this throw NullPointerException.
     */
    public String getPageStatus() {
        return pageStatus.toString();
    }

    public void setPageStatus(Status pageStatus) {
        this.pageStatus = pageStatus;
    }

    /**
     * Example: IN_PROGRESS maps to Icon.IN_PROGRESS, whose string is "red".
     */
    public String getPageStatusIcon() {
        return STATUS_ICON_MAP.get(pageStatus).toString();
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public boolean getPreviewTranslation() {
        return previewTranslation;
    }

    public void setPreviewTranslation(boolean previewTranslation) {
        this.previewTranslation = previewTranslation;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isSubmitted() {
        return !NOT_SUBMITTED_STATUSES.contains(pageStatus);
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return "PageShortTrack{" +
                "targetPath='" + targetPath + '\'' +
                ", languageName='" + languageName + '\'' +
                ", pageStatus=" + pageStatus +
                ", progress=" + progress +
                ", nodePath='" + nodePath + '\'' +
                ", previewTranslation=" + previewTranslation +
                ", locale='" + locale + '\'' +
                '}';
    }

    /**
     * toString yields the label, which is also what PageShortTrack.toString prints for pageStatus.
     */
    public static enum Status {
        NOT_SENT("Not Submitted"),
        IN_PROGRESS("In Translation"),
        CANCELED("Cancelled"),
        TRANSLATED("Completed"),
        FAILED("Failed");

        private final String label;

        private Status(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Constant names mirror Status so the map pairs them one to one; toString yields the colour
     * string.
     */
    public static enum Icon {
        NOT_SENT("grey"),
        IN_PROGRESS("red"),
        CANCELED("empty"),
        TRANSLATED("blue"),
        FAILED("skipped");

        private final String color;

        private Icon(String color) {
            this.color = color;
        }

        @Override
        public String toString() {
            return color;
        }
    }
}
