/*
 * Returns, as a JSON array, the log entries that the logging service gives for a key built from
 * the timestamp and hash code the client sends.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.dto.LogEntry;
import com.dalverix.services.SubmissionLoggingService;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(methods = "GET", paths = "/services/dalverix/submission/logs/new")
public class SubmissionLiveLogsServlet extends SlingAllMethodsServlet {

    @Reference
    private SubmissionLoggingService loggingService;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        // Both parameters are required and must parse as numbers; a missing or non-numeric value
        // throws NumberFormatException before any response is written.
        long timestamp = Long.valueOf(request.getParameter("timestamp"));
        int hashCode = Integer.valueOf(request.getParameter("hashCode"));

        SubmissionLoggingService.LogEntryKey lastKey = SubmissionLoggingService.LogEntryKey.getNewKey(timestamp, hashCode);
        List<LogEntry> logs = loggingService.getLogs(lastKey);

        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        new ObjectMapper().writeValue(response.getWriter(), logs);
    }

    protected void bindLoggingService(SubmissionLoggingService loggingService) {
        this.loggingService = loggingService;
    }

    /**
     * Clears the field only when the departing service is the one currently held, so unbinding a
     * replaced instance leaves the newer binding in place.
     */
    protected void unbindLoggingService(SubmissionLoggingService service) {
        if (loggingService == service) {
            loggingService = null;
        }
    }

}
