// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

public class TranslationJobGetResponsePTO {

    private final String translationJobUid;
    private final String jobName;
    private final List<String> targetLocaleIds;
    private final String dueDate;
    private final String description;
    private final String jobStatus;
    private final List<SourceFilePTO> sourceFiles;

    public TranslationJobGetResponsePTO(String translationJobUid, String jobName, List<String> targetLocaleIds, String dueDate,
                                        String description, String jobStatus, List<SourceFilePTO> sourceFiles) {
        this.translationJobUid = translationJobUid;
        this.jobName = jobName;
        this.targetLocaleIds = targetLocaleIds;
        this.dueDate = dueDate;
        this.description = description;
        this.jobStatus = jobStatus;
        this.sourceFiles = sourceFiles;
    }

    public String getTranslationJobUid() {
        return translationJobUid;
    }

    public String getJobName() {
        return jobName;
    }

    public List<String> getTargetLocaleIds() {
        return targetLocaleIds;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getDescription() {
        return description;
    }

    /**
     * AWAITING_AUTHORIZATION, IN_PROGRESS or COMPLETED.
     */
    public String getJobStatus() {
        return jobStatus;
    }

    public List<SourceFilePTO> getSourceFiles() {
        return sourceFiles;
    }
}
