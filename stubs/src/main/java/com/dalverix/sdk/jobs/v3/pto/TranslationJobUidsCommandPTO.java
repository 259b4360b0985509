// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

public class TranslationJobUidsCommandPTO {

    private List<String> translationJobUids;

    public List<String> getTranslationJobUids() {
        return translationJobUids;
    }

    public void setTranslationJobUids(List<String> translationJobUids) {
        this.translationJobUids = translationJobUids;
    }
}
