// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.projects;

import com.dalverix.sdk.projects.model.ProjectDetails;

/**
 * Project details. An unknown project fails with a RestApiRuntimeException whose root cause is a
 * javax.ws.rs.NotFoundException; wrong credentials, one whose root cause is an
 * AccessDeniedException.
 */
public interface ProjectsAPI {

    ProjectDetails getDetails(String projectId, boolean includeDisabledLocales);
}
