package com.dalverix.translation;

/** Result of a single call of TranslationProcessor. */
public class TranslationInfo {
    /**
     * Identifier of the translation job the call worked with.
     */
    private String jobUid;

    public TranslationInfo(String jobUid) {
        this.jobUid = jobUid;
    }

    public String getJobUid() {
        return jobUid;
    }
}
