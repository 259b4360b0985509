// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

/**
 * New name, description and due date of a job; a null description or due date clears it.
 */
public class TranslationJobUpdateCommandPTO {

    private String jobName;
    private String description;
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

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
