// Stand-in for the Dalverix vendor service, written from the project's calls (no network).
package com.dalverix.stub;

import com.dalverix.api.client.authentication.AccessDeniedException;
import com.dalverix.api.external.client.exception.RestApiRuntimeException;
import com.dalverix.jobs.facade.sdk.JobFacadeApi;
import com.dalverix.jobs.facade.sdk.pto.BatchActionRequestPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateBatchRequestPTO;
import com.dalverix.jobs.facade.sdk.pto.CreateBatchResponsePTO;
import com.dalverix.jobs.facade.sdk.pto.FileUploadPTO;
import com.dalverix.sdk.jobs.v3.TranslationJobApi;
import com.dalverix.sdk.jobs.v3.pto.AddLocaleCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.PagingCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.SortCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.SourceFilePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobAddFileCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobAuthorizeCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobCreateCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobCreateResponsePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobGetResponsePTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobListCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobListItemPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobUidsCommandPTO;
import com.dalverix.sdk.jobs.v3.pto.TranslationJobUpdateCommandPTO;
import com.dalverix.sdk.projects.ProjectsAPI;
import com.dalverix.sdk.projects.model.LocaleDetailsPTO;
import com.dalverix.sdk.projects.model.ProjectDetails;
import com.dalverix.web.api.v2.ListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

/**
 * The REST APIs (projects, translation jobs, job batches) of the stand-in service, as built by
 * their SDK factories. Every call checks the user id and secret against the project. A refusal is a
 * RestApiRuntimeException with one error (key, message); its cause is a javax.ws.rs.NotFoundException
 * for an unknown project, job or batch, and an AccessDeniedException for wrong credentials.
 */
public final class RestApis {

    private static final int DEFAULT_PAGE_SIZE = 100;

    private RestApis() {
    }

    private abstract static class Api {
        private final String userId;
        private final String userSecret;

        Api(String userId, String userSecret) {
            this.userId = userId;
            this.userSecret = userSecret;
        }

        /** Runs the body with the project's properties once the credentials are checked. */
        <T> T call(String projectId, Function<Properties, T> body) {
            try {
                synchronized (StubService.LOCK) {
                    return body.apply(StubService.project(projectId, userId, userSecret));
                }
            } catch (StubService.Failure f) {
                Throwable cause = null;
                if (f.getKind() == StubService.Failure.Kind.NOT_FOUND) {
                    cause = new NotFoundException(f.getMessage(), new StatusResponse(Response.Status.NOT_FOUND));
                } else if (f.getKind() == StubService.Failure.Kind.AUTHENTICATION) {
                    cause = new AccessDeniedException(f.getMessage());
                }
                throw new RestApiRuntimeException(f.getMessage(),
                        Collections.singletonList(new com.dalverix.web.api.v2.Error(f.getKey(), f.getMessage())), cause);
            }
        }
    }

    public static class Projects extends Api implements ProjectsAPI {

        public Projects(String userId, String userSecret) {
            super(userId, userSecret);
        }

        @Override
        public ProjectDetails getDetails(String projectId, boolean includeDisabledLocales) {
            return call(projectId, project -> {
                List<LocaleDetailsPTO> locales = new ArrayList<>();
                for (String locale : StubService.targetLocales(project)) {
                    locales.add(new LocaleDetailsPTO(locale));
                }
                return new ProjectDetails(projectId, project.getProperty("name"), locales);
            });
        }
    }

    public static class Jobs extends Api implements TranslationJobApi {

        public Jobs(String userId, String userSecret) {
            super(userId, userSecret);
        }

        @Override
        public TranslationJobCreateResponsePTO createTranslationJob(String projectId, TranslationJobCreateCommandPTO command) {
            return call(projectId, project -> new TranslationJobCreateResponsePTO(StubJobs.create(projectId, command.getJobName(),
                    command.getDescription(), command.getTargetLocaleIds(), command.getDueDate()).translationJobUid));
        }

        @Override
        public void updateTranslationJob(String projectId, String translationJobUid, TranslationJobUpdateCommandPTO command) {
            call(projectId, project -> {
                StubJobs.StubJob job = StubJobs.load(projectId, translationJobUid);
                if (command.getJobName() != null) {
                    job.jobName = command.getJobName();
                }
                job.description = command.getDescription();
                job.dueDate = command.getDueDate();
                StubJobs.save(projectId, job);
                return null;
            });
        }

        @Override
        public void addLocaleToTranslationJob(String projectId, String translationJobUid, String targetLocaleId,
                                              AddLocaleCommandPTO command) {
            call(projectId, project -> {
                StubJobs.StubJob job = StubJobs.load(projectId, translationJobUid);
                if (!job.targetLocaleIds.contains(targetLocaleId)) {
                    job.targetLocaleIds.add(targetLocaleId);
                }
                if (command.isSyncContent()) {
                    for (StubJobs.SourceFile file : job.sourceFiles) {
                        StubJobs.addFile(job, file.uri, Collections.singletonList(targetLocaleId));
                    }
                }
                StubJobs.save(projectId, job);
                return null;
            });
        }

        @Override
        public void addFileToTranslationJob(String projectId, String translationJobUid, TranslationJobAddFileCommandPTO command) {
            call(projectId, project -> {
                StubJobs.StubJob job = StubJobs.load(projectId, translationJobUid);
                if (StubService.readFile(projectId, command.getFileUri()) == null) {
                    throw new StubService.Failure(StubService.Failure.Kind.NOT_FOUND, "file.not.found",
                            "File " + command.getFileUri() + " not found");
                }
                StubJobs.addFile(job, command.getFileUri(), command.getTargetLocaleIds());
                StubJobs.save(projectId, job);
                return null;
            });
        }

        @Override
        public void authorizeTranslationJob(String projectId, String translationJobUid, TranslationJobAuthorizeCommandPTO command) {
            call(projectId, project -> {
                StubJobs.StubJob job = StubJobs.load(projectId, translationJobUid);
                StubJobs.authorize(job);
                StubJobs.save(projectId, job);
                return null;
            });
        }

        @Override
        public TranslationJobGetResponsePTO getTranslationJob(String projectId, String translationJobUid) {
            return call(projectId, project -> {
                StubJobs.StubJob job = StubJobs.load(projectId, translationJobUid);
                String status = StubJobs.status(projectId, job);
                List<SourceFilePTO> files = new ArrayList<>();
                for (StubJobs.SourceFile file : job.sourceFiles) {
                    files.add(new SourceFilePTO(file.uri));
                }
                return new TranslationJobGetResponsePTO(job.translationJobUid, job.jobName, job.targetLocaleIds, job.dueDate,
                        job.description, status, files);
            });
        }

        /**
         * Jobs whose name contains the given one (case ignored) and whose status is among the given
         * ones; unset filters match all. Paging: offset 0 and 100 items unless set.
         */
        @Override
        public ListResponse<TranslationJobListItemPTO> listTranslationJobs(String projectId, TranslationJobListCommandPTO listCommand,
                                                                          PagingCommandPTO pagingCommand, SortCommandPTO sortCommand) {
            return call(projectId, project -> {
                List<TranslationJobListItemPTO> matching = new ArrayList<>();
                for (StubJobs.StubJob job : StubJobs.list(projectId)) {
                    String status = StubJobs.status(projectId, job);
                    String name = listCommand.getJobName();
                    List<String> statuses = listCommand.getTranslationJobStatus();
                    if ((name == null || (job.jobName != null && job.jobName.toLowerCase().contains(name.toLowerCase())))
                            && (statuses == null || statuses.isEmpty() || statuses.contains(status))) {
                        matching.add(new TranslationJobListItemPTO(job.translationJobUid, job.jobName, job.targetLocaleIds,
                                job.dueDate, status));
                    }
                }
                int offset = pagingCommand.getOffset() == null ? 0 : pagingCommand.getOffset();
                int limit = pagingCommand.getLimit() == null ? DEFAULT_PAGE_SIZE : pagingCommand.getLimit();
                int from = Math.min(offset, matching.size());
                int to = (int) Math.min((long) from + limit, matching.size());
                return new ListResponse<>(new ArrayList<>(matching.subList(from, to)), matching.size());
            });
        }

        /**
         * Batches run when executed, so no asynchronous process is ever left running.
         */
        @Override
        public ListResponse<Object> getAsyncProcesses(String projectId, TranslationJobUidsCommandPTO command) {
            return call(projectId, project -> new ListResponse<>(new ArrayList<>(), 0));
        }
    }

    public static class Batches extends Api implements JobFacadeApi {

        public Batches(String userId, String userSecret) {
            super(userId, userSecret);
        }

        @Override
        public CreateBatchResponsePTO createBatch(String projectId, CreateBatchRequestPTO request) {
            return call(projectId, project -> new CreateBatchResponsePTO(
                    StubJobs.createBatch(projectId, request.getTranslationJobUid(), request.isAuthorize())));
        }

        @Override
        public void addFile(String projectId, String batchUid, FileUploadPTO fileUpload) {
            call(projectId, project -> {
                StubJobs.addToBatch(projectId, batchUid, fileUpload);
                return null;
            });
        }

        @Override
        public void executeBatch(String projectId, String batchUid, BatchActionRequestPTO request) {
            call(projectId, project -> {
                StubJobs.execute(projectId, batchUid);
                return null;
            });
            // outside the lock: the context gateway asks the connected clients for the new files
            ContextHub.filesStored(projectId);
        }
    }
}
