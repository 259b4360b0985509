/*
 * Runs every GET of its subclasses as two steps: doGet asks collectData for a collection, logs it,
 * and hands it to dispatch, which writes or attaches the result. An IllegalArgumentException from
 * either step becomes a 400 response. A RepositoryException from collectData is rethrown wrapped
 * in a ServletException. getPagePath is the shared helper subclasses use to learn which page a
 * request is about, and it signals failure with the same IllegalArgumentException.
 */
package com.dalverix.translation.datasource;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base servlet for handling of multiple GUI requests
 *
 * @param <T> type for data collection
 */
public abstract class BaseDataSourceProvider<T> extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDataSourceProvider.class);
    /**
     * Optional prefix up to an .html selector, then the page path, then an optional .html suffix.
     * Example: "/editor.html/content/site/en.html" gives group 1 "/content/site/en", and
     * "/content/site/en" gives itself.
     */
    private static final Pattern PATH_INFO_PATTERN = Pattern.compile("^(?:.*\\.html.?)?(/.+?)(?:\\.html)?$");

    /**
     * Final, so subclasses change behaviour only through collectData and dispatch. An IOException
     * from dispatch and other runtime exceptions pass through unchanged.
     */
    @Override
    public final void doGet(@Nonnull final SlingHttpServletRequest request,
                            @Nonnull final SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            Collection<T> data = collectData(request);
            LOGGER.debug("collected data: {}", data);
            dispatch(data, request, response);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid parameters:" + e.getMessage(), e);
            // Reached when getPagePath finds no page path, so a bad request gets 400 instead of a
            // server error.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (RepositoryException e) {
            LOGGER.error("Exception while collecting data:" + e.getMessage(), e);
            throw new ServletException(e.getMessage(), e);
        }
    }

    /**
     * Collects data for given request. Returned data will be further transferred to dispatch method
     *
     * @return collected data for dispatch
     */
    abstract public Collection<T> collectData(@Nonnull SlingHttpServletRequest request) throws RepositoryException;

    /**
     * Dispatches collected data to response
     */
    abstract public void dispatch(Collection<T> data,
                                  SlingHttpServletRequest request,
                                  SlingHttpServletResponse response) throws IOException;

    /**
     * Returns pagePath for current request
     */
    @VisibleForTesting
    static String getPagePath(SlingHttpServletRequest request) {
        // A non-empty path parameter wins over the path info, even when both are present.
        final String pathParam = request.getParameter("path");
        if (!Strings.isNullOrEmpty(pathParam)) {
            LOGGER.debug("detected page path from query string: {}", pathParam);
            return pathParam;
        }
        final String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            final Matcher matcher = PATH_INFO_PATTERN.matcher(pathInfo);
            if (matcher.matches()) {
                final String path = matcher.group(1);
                LOGGER.debug("detected page path from pathInfo: {}", path);
                return path;
            }
        }
        throw new IllegalArgumentException("Can't determine page path while getting status from pathInfo: " + pathInfo);
    }
}
