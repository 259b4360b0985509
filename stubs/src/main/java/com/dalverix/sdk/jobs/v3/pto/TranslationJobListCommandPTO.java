// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

/**
 * List filter: job name (contained, case ignored) and job statuses; unset means any.
 */
public class TranslationJobListCommandPTO {

    private String jobName;
    private List<String> translationJobStatus;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public List<String> getTranslationJobStatus() {
        return translationJobStatus;
    }

    public void setTranslationJobStatus(List<String> translationJobStatus) {
        this.translationJobStatus = translationJobStatus;
    }
}
