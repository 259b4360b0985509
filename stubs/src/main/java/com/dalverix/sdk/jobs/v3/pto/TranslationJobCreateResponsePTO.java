// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

public class TranslationJobCreateResponsePTO {

    private final String translationJobUid;

    public TranslationJobCreateResponsePTO(String translationJobUid) {
        this.translationJobUid = translationJobUid;
    }

    public String getTranslationJobUid() {
        return translationJobUid;
    }
}
