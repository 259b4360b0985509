// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

/**
 * syncContent: also add the job's files for the new locale.
 */
public class AddLocaleCommandPTO {

    private final boolean syncContent;

    public AddLocaleCommandPTO(boolean syncContent) {
        this.syncContent = syncContent;
    }

    public boolean isSyncContent() {
        return syncContent;
    }
}
