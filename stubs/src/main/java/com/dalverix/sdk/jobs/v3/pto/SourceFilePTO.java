// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

public class SourceFilePTO {

    private final String uri;

    public SourceFilePTO(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
