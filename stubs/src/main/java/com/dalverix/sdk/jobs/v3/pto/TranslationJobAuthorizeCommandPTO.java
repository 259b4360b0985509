// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3.pto;

import java.util.List;

/**
 * Authorizes a job; the project sends no locale workflows, so the service's default applies.
 */
public class TranslationJobAuthorizeCommandPTO {

    private List<?> localeWorkflows;

    public void setLocaleWorkflows(List<?> localeWorkflows) {
        this.localeWorkflows = localeWorkflows;
    }
}
