// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.jobs.facade.sdk.pto;

public class CreateBatchRequestPTO {

    private final String translationJobUid;
    private final boolean authorize;

    public CreateBatchRequestPTO(String translationJobUid, boolean authorize) {
        this.translationJobUid = translationJobUid;
        this.authorize = authorize;
    }

    public String getTranslationJobUid() {
        return translationJobUid;
    }

    public boolean isAuthorize() {
        return authorize;
    }
}
