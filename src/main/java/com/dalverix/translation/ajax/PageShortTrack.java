/*
 * Holds the per-language status of one page for the page list: send-translations text, language
 * name, locale, node path, progress, a preview number and a status. Plain setters fill it and
 * getters read it back. The one exception is getPageStatus, which returns the status's color
 * string rather than the constant's name. The field defaults make an untouched track read as not
 * sent, with zero progress and an empty path.
 */
package com.dalverix.translation.ajax;

/**
 * Shortened version of a detailed page info, contains enough status data to be rendered on page list
 */
class PageShortTrack {
    private String sendTranslations;
    private String languageName;
    /**
     * Starts at NOT_SENT, so a freshly built track reports "grey".
     */
    private Status pageStatus = Status.NOT_SENT;
    private double progress = 0;
    private String nodePath = "";
    private int previewTranslation = 0;
    private String locale;

    public String getSendTranslations() {
        return sendTranslations;
    }

    public void setSendTranslations(final String sendTranslations) {
        this.sendTranslations = sendTranslations;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(final String languageName) {
        this.languageName = languageName;
    }

    /**
     * Returns the status's color value. For example, IN_PROGRESS yields "red", not "IN_PROGRESS".
     */
    public String getPageStatus() {
        return pageStatus.toString();
    }

    public void setPageStatus(final Status pageStatus) {
        this.pageStatus = pageStatus;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(final double progress) {
        this.progress = progress;
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(final String nodePath) {
        this.nodePath = nodePath;
    }

    public int getPreviewTranslation() {
        return previewTranslation;
    }

    public void setPreviewTranslation(final int previewTranslation) {
        this.previewTranslation = previewTranslation;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        // pageStatus goes through its own toString, so the color string appears here too.
        return "PageShortTrack{" +
                "sendTranslations='" + sendTranslations + '\'' +
                ", languageName='" + languageName + '\'' +
                ", pageStatus=" + pageStatus +
                ", progress=" + progress +
                ", nodePath='" + nodePath + '\'' +
                ", previewTranslation=" + previewTranslation +
                ", locale='" + locale + '\'' +
                '}';
    }

    /**
     * Each status carries the string that its toString returns; CANCELED maps to "skipped".
     */
    public enum Status {
        NOT_SENT ("grey"),
        IN_PROGRESS ("red"),
        CANCELED ("skipped"),
        TRANSLATED ("blue");

        private final String color;

        Status(final String color) {
            this.color = color;
        }

        /**
         * name() still gives the constant, but valueOf cannot parse these color strings back into
         * a Status.
         */
        @Override
        public String toString() {
            return color;
        }
    }

}
