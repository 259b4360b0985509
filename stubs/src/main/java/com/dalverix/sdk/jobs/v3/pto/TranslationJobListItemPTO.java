// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

public class TranslationJobListItemPTO {

    private final String translationJobUid;
    private final String jobName;
    private final List<String> targetLocaleIds;
    private final String dueDate;
    private final String jobStatus;

    public TranslationJobListItemPTO(String translationJobUid, String jobName, List<String> targetLocaleIds, String dueDate,
                                     String jobStatus) {
        this.translationJobUid = translationJobUid;
        this.jobName = jobName;
        this.targetLocaleIds = targetLocaleIds;
        this.dueDate = dueDate;
        this.jobStatus = jobStatus;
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

    /**
     * AWAITING_AUTHORIZATION, IN_PROGRESS or COMPLETED.
     */
    public String getJobStatus() {
        return jobStatus;
    }
}
