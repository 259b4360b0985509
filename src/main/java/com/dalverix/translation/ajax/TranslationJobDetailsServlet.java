/*
 * Returns one translation job as JSON. The job is found by the path and uid request parameters and
 * loaded through the injected TranslationJobProvider. Each parameter is checked before the
 * provider is called: a missing or empty value throws IllegalArgumentException with its own
 * message. A DalverixException from loading is wrapped in a ServletException.
 */
package com.dalverix.translation.ajax;

import com.dalverix.connect.jobs.Job;
import com.dalverix.exception.DalverixException;
import com.dalverix.translation.TranslationJobProvider;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;

/**
 * Provides details for translation job.
 */
@SlingServlet(paths = {"/services/dalverix/classic/jobs/details"})
public class TranslationJobDetailsServlet extends BaseDalverixAjaxServlet {

    @Reference
    private TranslationJobProvider translationJobProvider;

    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            // The path is checked first, so when both parameters are missing the path message is
            // the one reported.
            String path = getMandatoryParameter(request, "path", "Mandatory path parameter is missing");
            String jobUid = getMandatoryParameter(request, "uid", "Mandatory job UID parameter is missing");

            Job job = translationJobProvider.loadJob(path, jobUid);
            writeJsonResponse(response, job);
        } catch (DalverixException e) {
            throw new ServletException("Failed to load job details", e);
        }
    }

    private static String getMandatoryParameter(@Nonnull final SlingHttpServletRequest request, final String name, final String errorMessage) {
        final String value = request.getParameter(name);
        // isEmpty counts both null and "" as missing. A value made only of spaces passes.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(errorMessage);
        }
        return value;
    }

    protected void bindTranslationJobProvider(final TranslationJobProvider translationJobProvider) {
        this.translationJobProvider = translationJobProvider;
    }

    protected void unbindTranslationJobProvider(final TranslationJobProvider provider) {
        // Clears the field only when the provider being removed is the one held.
        if (this.translationJobProvider == provider) {
            this.translationJobProvider = null;
        }
    }

}
