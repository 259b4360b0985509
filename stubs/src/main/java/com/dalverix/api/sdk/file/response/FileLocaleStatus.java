// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.file.response;

/**
 * Translation status of one file for one locale.
 */
public class FileLocaleStatus {

    private final String fileUri;
    private final String localeId;
    private final int totalStringCount;
    private final int totalWordCount;
    private final int authorizedStringCount;
    private final int completedStringCount;
    private final int excludedStringCount;

    public FileLocaleStatus(String fileUri, String localeId, int totalStringCount, int totalWordCount,
                            int authorizedStringCount, int completedStringCount, int excludedStringCount) {
        this.fileUri = fileUri;
        this.localeId = localeId;
        this.totalStringCount = totalStringCount;
        this.totalWordCount = totalWordCount;
        this.authorizedStringCount = authorizedStringCount;
        this.completedStringCount = completedStringCount;
        this.excludedStringCount = excludedStringCount;
    }

    public Integer getTotalWordCount() {
        return totalWordCount;
    }

    public int getTotalStringCount() {
        return totalStringCount;
    }

    public int getAuthorizedStringCount() {
        return authorizedStringCount;
    }

    public int getCompletedStringCount() {
        return completedStringCount;
    }

    public int getExcludedStringCount() {
        return excludedStringCount;
    }

    @Override
    public String toString() {
        return "FileLocaleStatus{fileUri=" + fileUri + ", localeId=" + localeId + ", totalStringCount=" + totalStringCount
                + ", totalWordCount=" + totalWordCount + ", authorizedStringCount=" + authorizedStringCount
                + ", completedStringCount=" + completedStringCount + ", excludedStringCount=" + excludedStringCount + "}";
    }
}
