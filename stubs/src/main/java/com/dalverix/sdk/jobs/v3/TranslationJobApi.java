// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3;

import com.dalverix.sdk.jobs.v3.pto.AddLocaleCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.PagingCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.SortCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobAddFileCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobAuthorizeCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobCreateCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobCreateResponsePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobGetResponsePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobListCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobListItemPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobUidsCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobUpdateCommandPTO;
import com.dalverix.web.api.v2.ListResponse;

/**
 * Translation jobs of a project. Refusals are RestApiRuntimeExceptions.
 */
public interface TranslationJobApi {

    TranslationJobCreateResponsePTO createTranslationJob(String projectId, TranslationJobCreateCommandPTO command);

    void updateTranslationJob(String projectId, String translationJobUid, TranslationJobUpdateCommandPTO command);

    void addLocaleToTranslationJob(String projectId, String translationJobUid, String targetLocaleId, AddLocaleCommandPTO command);

    void addFileToTranslationJob(String projectId, String translationJobUid, TranslationJobAddFileCommandPTO command);

    void authorizeTranslationJob(String projectId, String translationJobUid, TranslationJobAuthorizeCommandPTO command);

    TranslationJobGetResponsePTO getTranslationJob(String projectId, String translationJobUid);

    ListResponse<TranslationJobListItemPTO> listTranslationJobs(String projectId, TranslationJobListCommandPTO listCommand,
                                                               PagingCommandPTO pagingCommand, SortCommandPTO sortCommand);

    /**
     * The asynchronous processes still running for the jobs.
     */
    ListResponse<Object> getAsyncProcesses(String projectId, TranslationJobUidsCommandPTO command);
}
