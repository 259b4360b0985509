/*
 * Handles translation jobs at one fixed path. POST sends content for translation and GET lists
 * existing jobs. doPost turns request parameters into TranslationParameters and rejects an empty
 * locale list. It then has TargetNodesValidator check the paths and locales against the request's
 * resource resolver, and passes the parameters to TranslationProcessor. doGet loads the jobs for a
 * path from TranslationJobProvider and can narrow them by a name prefix. The three injected
 * services are held in fields set and cleared by bind/unbind pairs.
 */
package com.dalverix.translation.ajax;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.dalverix.connect.jobs.Job;
import com.dalverix.exception.ErrorsAggregatorException;
import com.dalverix.exception.JobCreationException;
import com.dalverix.exception.DalverixException;
import com.dalverix.translation.TranslationJobProvider;
import com.dalverix.translation.TranslationParameters;
import com.dalverix.translation.TranslationProcessor;
import com.dalverix.translation.ajax.validator.TargetNodesValidator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends selected paths for translation. Allows fetching available jobs.
 */
@SlingServlet(paths = "/services/dalverix/classic/jobs")
public class TranslationJobsServlet extends BaseDalverixAjaxServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationJobsServlet.class);

    /**
     * The pattern has no time zone, so due dates are read in the server's default zone. A value
     * without the seconds part fails to parse.
     */
    private static final String JOB_DUE_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    @Reference
    private TranslationProcessor processor;

    @Reference
    private TargetNodesValidator targetNodesValidator;

    @Reference
    private TranslationJobProvider translationJobProvider;

    /**
     * The order matters. Parameter parsing can throw on a bad due date, and the locale check runs
     * before the validator and processor, so neither sees an empty locale list. Java requires a
     * subclass catch to come before its superclass catch. So if JobCreationException or
     * ErrorsAggregatorException extend DalverixException, they must stay above that catch.
     */
    @Override
    protected void doPost(final SlingHttpServletRequest request
            , final SlingHttpServletResponse response
    ) throws ServletException, IOException {
        // Can throw IllegalArgumentException for a bad due date. Because this runs outside the
        // try, that exception leaves the servlet uncaught.
        TranslationParameters translationParameters = mapToSourceTranslationParameters(request);

        // This IllegalArgumentException is thrown outside the try as well, so it is not turned
        // into a sendError response.
        validateLocales(translationParameters.getTargetLocales());

        try {
            targetNodesValidator.validate(translationParameters.getPaths(),
                    translationParameters.getTargetLocales()
                    , request.getResourceResolver()
            );
            processor.sendForTranslation(translationParameters);
        } catch (JobCreationException e) {
            // orNull gives null when no job name was sent, so the log then shows null.
            LOGGER.error("Error while creating job with name {}", translationParameters.getJobName().orNull(), e);
            // The client gets 400 with the exception's own message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (ErrorsAggregatorException e) {
            // The aggregated errors are joined with ", ". For example, two errors a and b produce
            // "...: a, b".
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Can't validate parent node for translation: " + StringUtils.join(e.getErrors(), ", "));
        } catch (DalverixException e) {
            LOGGER.error("Failed to send {} for translation", translationParameters.getPaths(), e);
            throw new ServletException(String.format("Failed to send %s for" +
                    " translation", translationParameters.getPaths()), e);
        }
    }

    private TranslationParameters mapToSourceTranslationParameters(SlingHttpServletRequest request) {
        TranslationParameters translationParameters = new TranslationParameters();

        // Boolean.valueOf gives true only for "true" in any letter case, so a missing parameter
        // means false.
        translationParameters.setBulk(Boolean.valueOf(request.getParameter("bulk")));
        translationParameters.setAuthorize(Boolean.valueOf(request.getParameter("authorize")));

        // normalize passed paths to remove .html extensions
        translationParameters.setPaths(normalizeContentPaths(removeEmptyElements(Arrays.asList(ArrayUtils.nullToEmpty(request.getParameterValues("paths"))))));

        // Excluded paths are normalized like paths, so they match node paths.
        translationParameters.setExcludedPaths(normalizeContentPaths(removeEmptyElements(Arrays.asList(ArrayUtils.nullToEmpty(request.getParameterValues("excludedPaths"))))));

        // Locales only have empties removed and are not normalized. nullToEmpty turns a missing
        // parameter into an empty list, which validateLocales then rejects.
        translationParameters.setTargetLocales(removeEmptyElements(Arrays.asList(ArrayUtils.nullToEmpty(request.getParameterValues("targetLocaleCodes")))));
        // getParameterOrNull treats "jobUid=" the same as a missing parameter: both become null.
        translationParameters.setTranslationJobUid(getParameterOrNull(request, "jobUid"));
        translationParameters.setJobName(getParameterOrNull(request, "jobName"));
        translationParameters.setJobDescription(getParameterOrNull(request, "jobDescription"));
        // Parsing happens here, so a badly formatted due date fails before any validation or
        // sending.
        translationParameters.setJobDueDate(parseDate(getParameterOrNull(request, "jobDueDate")));

        translationParameters.setUserName(request.getUserPrincipal().getName());
        return translationParameters;
    }

    private static void validateLocales(final Collection<String> targetLocaleCodes) {
        if (targetLocaleCodes.isEmpty()) {
            throw new IllegalArgumentException("At least one locale should be selected");
        }
    }

    /**
     * Only a trailing ".html" is removed. For example, /content/site/en.html becomes
     * /content/site/en, while /content/a.html/b is left unchanged. The result is an immutable
     * Guava list.
     */
    private List<String> normalizeContentPaths(final Collection<String> src) {
        return FluentIterable.from(src).transform(new Function<String, String>() {
            @Nullable
            @Override
            public String apply(@Nullable final String s) {
                return StringUtils.removeEnd(s, ".html");
            }
        }).toList();
    }

    private List<String> removeEmptyElements(final Collection<String> src) {
        // The input is copied first because Arrays.asList is fixed size, and removing from it
        // would throw UnsupportedOperationException.
        List<String> result = Lists.newArrayList(src);
        Iterables.removeIf(result, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable final String input) {
                return StringUtils.isEmpty(input);
            }
        });
        return result;
    }

    private static String getParameterOrNull(final SlingHttpServletRequest request, final String name) {
        // An empty value comes back as null, just like an absent one.
        return StringUtils.defaultIfEmpty(request.getParameter(name), null);
    }

    private static Date parseDate(final String dateValue) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // must not be shared across concurrent requests.
            return (dateValue == null) ? null : new SimpleDateFormat(JOB_DUE_DATE_PATTERN).parse(dateValue);
        } catch (ParseException e) {
            // Turns the parse failure into IllegalArgumentException, which doPost does not catch.
            throw new IllegalArgumentException("Incorrect date format: " + dateValue, e);
        }
    }

    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws ServletException, IOException {
        // The path can be null. It is passed as-is to jobsList.
        String path = request.getParameter("path");
        String query = request.getParameter("query");

        try {
            // The jobs are copied into a LinkedList so that removeIf can remove entries in place,
            // whatever kind of collection jobsList returns.
            Collection<Job> jobs = Lists.newLinkedList(translationJobProvider.jobsList(path));
            // A missing or empty query means every job is returned.
            if (StringUtils.isNotEmpty(query)) {
                Iterables.removeIf(jobs, new Predicate<Job>() {
                    @Override
                    public boolean apply(final Job input) {
                        // The match is a case-sensitive prefix. For example, query "Web" keeps
                        // "Website update" but drops "web refresh".
                        return !input.getName().startsWith(query);
                    }
                });
            }

            writeJsonResponse(response, jobs);
        } catch (DalverixException e) {
            throw new ServletException("Error while obtaining job list", e);
        }
    }

    protected void bindProcessor(final TranslationProcessor processor) {
        // Each bind sets its field, and the matching unbind clears it only when the outgoing
        // instance is the one held.
        this.processor = processor;
    }

    protected void unbindProcessor(final TranslationProcessor processor) {
        if (this.processor == processor) {
            this.processor = null;
        }
    }

    protected void bindTargetNodesValidator(final TargetNodesValidator targetNodesValidator) {
        this.targetNodesValidator = targetNodesValidator;
    }

    protected void unbindTargetNodesValidator(final TargetNodesValidator validator) {
        if (this.targetNodesValidator == validator) {
            this.targetNodesValidator = null;
        }
    }

    protected void bindTranslationJobProvider(final TranslationJobProvider translationJobProvider) {
        this.translationJobProvider = translationJobProvider;
    }

    protected void unbindTranslationJobProvider(final TranslationJobProvider provider) {
        if (this.translationJobProvider == provider) {
            this.translationJobProvider = null;
        }
    }

}
