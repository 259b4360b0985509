/*
 * Holds one translation target's path, CQ locale path and locale code, and derives a short name
 * from the last segment of the CQ locale path.
 */
package com.dalverix.translation.dto;

import org.apache.commons.lang.StringUtils;

public class TargetInfoDto {
    private String targetPath;
    private String cqLocalePath;
    private String dalverixLocale;

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getCqLocalePath() {
        return cqLocalePath;
    }

    public void setCqLocalePath(String cqLocalePath) {
        this.cqLocalePath = cqLocalePath;
    }

    public String getDalverixLocale() {
        return dalverixLocale;
    }

    public void setDalverixLocale(String dalverixLocale) {
        this.dalverixLocale = dalverixLocale;
    }

    /**
     * Takes the text after the last slash, e.g. "/content/site/fr_fr" gives "fr_fr". A path with
     * no slash comes back whole because lastIndexOf returns -1. A null or empty path gives an
     * empty string.
     */
    public String getName() {
        return StringUtils.isNotEmpty(getCqLocalePath())
                ?
                getCqLocalePath().substring(getCqLocalePath().lastIndexOf("/") + 1)
                : "";
    }
}
