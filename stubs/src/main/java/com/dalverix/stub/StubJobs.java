// Stand-in for the Dalverix vendor service, written from the project's calls (no network).
package com.dalverix.stub;

import com.dalverix.jobs.facade.sdk.pto.FileUploadPTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Jobs ({@code <projectId>/jobs/<jobUid>.json}) and batches (in memory until executed) of the
 * stand-in service. A job is AWAITING_AUTHORIZATION when created, IN_PROGRESS once authorized, and
 * COMPLETED while every file of it has a translation for each of the file's locales in the job.
 * Callers hold {@link StubService#LOCK}.
 */
final class StubJobs {

    static final String AWAITING_AUTHORIZATION = "AWAITING_AUTHORIZATION";
    static final String IN_PROGRESS = "IN_PROGRESS";
    static final String COMPLETED = "COMPLETED";

    static class StubJob {
        String translationJobUid;
        String jobName;
        String description;
        String dueDate;
        List<String> targetLocaleIds = new ArrayList<>();
        String jobStatus;
        long createdDate;
        List<SourceFile> sourceFiles = new ArrayList<>();
    }

    static class SourceFile {
        String uri;
        List<String> targetLocaleIds = new ArrayList<>();
    }

    private static class Batch {
        final String projectId;
        final String translationJobUid;
        final boolean authorize;
        final Map<String, FileUploadPTO> files = new LinkedHashMap<>();

        Batch(String projectId, String translationJobUid, boolean authorize) {
            this.projectId = projectId;
            this.translationJobUid = translationJobUid;
            this.authorize = authorize;
        }
    }

    private static final Map<String, Batch> BATCHES = new HashMap<>();

    private StubJobs() {
    }

    static StubJob create(String projectId, String name, String description, Collection<String> locales, String dueDate) {
        StubJob job = new StubJob();
        job.translationJobUid = newUid();
        job.jobName = name;
        job.description = description;
        job.dueDate = dueDate;
        addAll(job.targetLocaleIds, locales);
        job.jobStatus = AWAITING_AUTHORIZATION;
        job.createdDate = System.currentTimeMillis();
        save(projectId, job);
        return job;
    }

    static StubJob load(String projectId, String jobUid) {
        StubJob job = jobUid == null ? null : StubService.readJson(jobFile(projectId, jobUid), StubJob.class);
        if (job == null) {
            throw new StubService.Failure(StubService.Failure.Kind.NOT_FOUND, "job.not.found",
                    "Job " + jobUid + " not found in project " + projectId);
        }
        return job;
    }

    static void save(String projectId, StubJob job) {
        StubService.writeJson(jobFile(projectId, job.translationJobUid), job);
    }

    /** The project's jobs in creation order. */
    static List<StubJob> list(String projectId) {
        List<StubJob> jobs = new ArrayList<>();
        File[] files = new File(StubService.projectDir(projectId), "jobs").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            jobs.add(StubService.readJson(file, StubJob.class));
        }
        jobs.sort((a, b) -> a.createdDate != b.createdDate ? Long.compare(a.createdDate, b.createdDate)
                : a.translationJobUid.compareTo(b.translationJobUid));
        return jobs;
    }

    /** The job's status now; an authorized job is COMPLETED or IN_PROGRESS as its translations are. */
    static String status(String projectId, StubJob job) {
        if (!AWAITING_AUTHORIZATION.equals(job.jobStatus)) {
            boolean completed = !job.sourceFiles.isEmpty();
            for (SourceFile file : job.sourceFiles) {
                for (String locale : file.targetLocaleIds) {
                    completed &= StubService.isTranslated(projectId, file.uri, locale);
                }
            }
            String status = completed ? COMPLETED : IN_PROGRESS;
            if (!status.equals(job.jobStatus)) {
                job.jobStatus = status;
                save(projectId, job);
            }
        }
        return job.jobStatus;
    }

    static void authorize(StubJob job) {
        if (AWAITING_AUTHORIZATION.equals(job.jobStatus)) {
            job.jobStatus = IN_PROGRESS;
        }
    }

    /** Adds the file, for the locales, to the job (and the locales to the job). */
    static void addFile(StubJob job, String fileUri, Collection<String> locales) {
        SourceFile file = null;
        for (SourceFile existing : job.sourceFiles) {
            if (StubService.sameUri(existing.uri, fileUri)) {
                file = existing;
            }
        }
        if (file == null) {
            file = new SourceFile();
            file.uri = fileUri;
            job.sourceFiles.add(file);
        }
        addAll(file.targetLocaleIds, locales);
        addAll(job.targetLocaleIds, locales);
    }

    static void removeFile(String projectId, String fileUri) {
        for (StubJob job : list(projectId)) {
            if (job.sourceFiles.removeIf(file -> StubService.sameUri(file.uri, fileUri))) {
                save(projectId, job);
            }
        }
    }

    static void renameFile(String projectId, String fileUri, String newFileUri) {
        for (StubJob job : list(projectId)) {
            boolean changed = false;
            for (SourceFile file : job.sourceFiles) {
                if (StubService.sameUri(file.uri, fileUri)) {
                    file.uri = newFileUri;
                    changed = true;
                }
            }
            if (changed) {
                save(projectId, job);
            }
        }
    }

    /** True if an authorized job has the file for the locale. */
    static boolean isAuthorized(String projectId, String fileUri, String locale) {
        for (StubJob job : list(projectId)) {
            if (!AWAITING_AUTHORIZATION.equals(job.jobStatus)) {
                for (SourceFile file : job.sourceFiles) {
                    if (StubService.sameUri(file.uri, fileUri) && file.targetLocaleIds.contains(locale)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static String createBatch(String projectId, String jobUid, boolean authorize) {
        load(projectId, jobUid);
        String batchUid = newUid();
        BATCHES.put(batchUid, new Batch(projectId, jobUid, authorize));
        return batchUid;
    }

    static void addToBatch(String projectId, String batchUid, FileUploadPTO upload) {
        batch(projectId, batchUid).files.put(upload.getFileUri(), upload);
    }

    /**
     * Stores the batch's files, adds them to its job for their locales, and authorizes the job if
     * the batch says so.
     */
    static void execute(String projectId, String batchUid) {
        Batch batch = batch(projectId, batchUid);
        StubJob job = load(projectId, batch.translationJobUid);
        for (FileUploadPTO upload : batch.files.values()) {
            StubService.storeFile(projectId, upload);
            addFile(job, upload.getFileUri(), upload.getLocaleIdsToAuthorize());
        }
        if (batch.authorize) {
            authorize(job);
        }
        save(projectId, job);
        BATCHES.remove(batchUid);
    }

    private static Batch batch(String projectId, String batchUid) {
        Batch batch = BATCHES.get(batchUid);
        if (batch == null || !batch.projectId.equals(projectId)) {
            throw new StubService.Failure(StubService.Failure.Kind.NOT_FOUND, "batch.not.found",
                    "Batch " + batchUid + " not found in project " + projectId);
        }
        return batch;
    }

    private static void addAll(List<String> to, Collection<String> values) {
        if (values != null) {
            for (String value : values) {
                if (!to.contains(value)) {
                    to.add(value);
                }
            }
        }
    }

    private static File jobFile(String projectId, String jobUid) {
        return new File(StubService.projectDir(projectId), "jobs/" + jobUid + ".json");
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
