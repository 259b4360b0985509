// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

public class TranslationJobAddFileCommandPTO {

    private String fileUri;
    private List<String> targetLocaleIds;

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public List<String> getTargetLocaleIds() {
        return targetLocaleIds;
    }

    public void setTargetLocaleIds(List<String> targetLocaleIds) {
        this.targetLocaleIds = targetLocaleIds;
    }
}
