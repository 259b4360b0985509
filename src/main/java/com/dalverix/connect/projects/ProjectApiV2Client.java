/*
 * Fetches one project's details for the ID fixed at construction and turns them into a Project
 * that holds the ID, the name and the set of target locale IDs. Errors are sorted by the deepest
 * cause of the REST runtime exception rather than by the exception itself. Not found yields an
 * absent result. Access denial and any other cause are rethrown as a DalverixException that keeps
 * the original exception as its cause.
 */
package com.dalverix.connect.projects;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.dalverix.api.client.authentication.AccessDeniedException;
import com.dalverix.api.external.client.exception.RestApiRuntimeException;
import com.dalverix.exception.DalverixException;
import com.dalverix.sdk.projects.ProjectsAPI;
import com.dalverix.sdk.projects.model.LocaleDetailsPTO;
import com.dalverix.sdk.projects.model.ProjectDetails;

import java.util.Objects;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads project details through the Projects API and maps them to a Project. A missing project
 * becomes an absent result; other REST failures become DalverixException.
 */
class ProjectApiV2Client implements ProjectApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectApiV2Client.class);

    private final ProjectsAPI projectsApi;
    private final String projectId;

    ProjectApiV2Client(ProjectsAPI projectsApi, String projectId) {
        // Both arguments are checked here, so a misconfigured client fails when it is built
        // instead of on the first load.
        this.projectsApi = Objects.requireNonNull(projectsApi, "Projects API instance should not be null");
        this.projectId = Objects.requireNonNull(projectId, "Project ID should not be null");
    }

    @Override
    public Optional<Project> loadProject() throws DalverixException {
        // Only RestApiRuntimeException is caught; any other runtime exception from the API or the
        // mapping passes through unchanged.
        try {
            ProjectDetails projectDetails = projectsApi.getDetails(projectId, false);
            return Optional.of(toProjectDto(projectDetails));
        } catch (RestApiRuntimeException e) {
            // The REST exception can wrap the real cause several levels deep, so only the
            // innermost throwable is compared against the known types.
            Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof NotFoundException) {
                // The exception is the last argument after the placeholders, so SLF4J logs it as
                // the throwable with its stack trace.
                LOGGER.debug("Project {} could not be found:", projectId, e);
                return Optional.absent();
            } else if (rootCause instanceof AccessDeniedException) {
                // The root cause's message is put into the text so the caller sees why access was
                // refused.
                throw new DalverixException(String.format("Authentication failed for project with ID %s: %s",
                    projectId, rootCause.getMessage()), e);
            } else {
                // Every other cause gets the same generic message; its details survive only in the
                // chained exception.
                throw new DalverixException(
                    String.format("Failed to load project with ID %s: Internal error", projectId), e);
            }
        }
    }

    private static Project toProjectDto(ProjectDetails projectDetails) {
        final Project project = new Project();
        project.setId(projectDetails.getProjectId());
        project.setName(projectDetails.getProjectName());
        // The result is a set, so duplicate locale IDs collapse: target locales de-DE, fr-FR,
        // de-DE give a two-element set.
        project.setTargetLocaleCodes(FluentIterable.from(projectDetails.getTargetLocales())
            .transform(toLocaleId()).toSet());
        return project;
    }

    /**
     * Adapter that reads each locale's ID for the transform in toProjectDto.
     */
    private static Function<LocaleDetailsPTO, String> toLocaleId() {
        return new Function<LocaleDetailsPTO, String>() {
            @Override
            public String apply(LocaleDetailsPTO input) {
                return input.getLocaleId();
            }
        };
    }
}
