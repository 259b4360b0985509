// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.jobs.facade.sdk.pto;

public class CreateBatchResponsePTO {

    private final String batchUid;

    public CreateBatchResponsePTO(String batchUid) {
        this.batchUid = batchUid;
    }

    public String getBatchUid() {
        return batchUid;
    }
}
