// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.jobs.facade.sdk;

import com.dalverix.jobs.facade.sdk.pto.BatchActionRequestPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateBatchRequestPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateBatchResponsePTO;
import com.dalverix.jobs.facade.sdk.pto.FileUploadPTO;

/**
 * Batches: files uploaded together into a job. Refusals are RestApiRuntimeExceptions.
 */
public interface JobFacadeApi {

    CreateBatchResponsePTO createBatch(String projectId, CreateBatchRequestPTO request);

    void addFile(String projectId, String batchUid, FileUploadPTO fileUpload);

    void executeBatch(String projectId, String batchUid, BatchActionRequestPTO request);
}
