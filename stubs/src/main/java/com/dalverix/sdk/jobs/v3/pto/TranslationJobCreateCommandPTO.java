// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

public class TranslationJobCreateCommandPTO {

    private String jobName;
    private String description;
    private List<String> targetLocaleIds;
    private String dueDate;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTargetLocaleIds() {
        return targetLocaleIds;
    }

    public void setTargetLocaleIds(List<String> targetLocaleIds) {
        this.targetLocaleIds = targetLocaleIds;
    }

    public String getDueDate() {
        return dueDate;
    }

    /**
     * GMT, as yyyy-MM-dd'T'HH:mm:ss'Z'; may be null.
     */
    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
