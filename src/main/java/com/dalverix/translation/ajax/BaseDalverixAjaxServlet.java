/*
 * Base servlet that makes every request reply to errors with a JSON body shaped
 * {"error":{"details":[message]}}. Requests reach the subclass handlers through super.service,
 * wrapped in a response whose sendError sets the status instead of using the container's error
 * handling. An escaping exception is logged with the method, URI and parameters, then mapped to an
 * HTTP status. An IllegalArgumentException becomes 400 with its message, and any other exception
 * becomes 500 with its root cause.
 */
package com.dalverix.translation.ajax;

import com.google.common.base.Throwables;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.api.wrappers.SlingHttpServletResponseWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDalverixAjaxServlet extends SlingAllMethodsServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseDalverixAjaxServlet.class);

    @Override
    protected void service(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            serviceWithLogging(request, new ResponseWrapper(response));
        } catch (IllegalArgumentException e) {
            sendErrorWithDetails(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            // Follows the cause chain to the innermost cause. Example: a ServletException caused
            // by IOException("x") reports "java.io.IOException: x".
            Throwable rootCause = Throwables.getRootCause(e);
            sendErrorWithDetails(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, rootCause.toString());
        }
    }

	private void serviceWithLogging(SlingHttpServletRequest request,
									SlingHttpServletResponseWrapper wrappedResponse)
			throws ServletException, IOException {
		try {
			// Dispatches to the subclass's doGet, doPost and similar handlers, which receive the
			// wrapper.
			super.service(request, wrappedResponse);
		} catch (Exception e) {
			LOGGER.error("Failed to process HTTP request {} {} with parameters {}:",
					request.getMethod(),
					request.getRequestURI(),
					new Gson().toJson(request.getParameterMap()), e);
			// Precise rethrow: the try block can only throw ServletException, IOException or
			// unchecked exceptions, so rethrowing the Exception variable fits the throws clause.
			throw e;
		}
	}

    static void writeJsonResponse(HttpServletResponse httpServletResponse, Object responseObject) throws IOException {
        // Set before getWriter, since the servlet API ignores the character encoding once the
        // writer has been obtained.
        httpServletResponse.setCharacterEncoding("UTF-8");
        httpServletResponse.setContentType("application/json");

        new Gson().toJson(responseObject, httpServletResponse.getWriter());
    }

    // Writes {"error": {"details": [message]}}
    private static void sendErrorWithDetails(HttpServletResponse httpServletResponse, int httpCode, String message) throws IOException {
        Map<String, Object> error = new HashMap<String, Object>();
        error.put("details", new String[]{message});
        httpServletResponse.setStatus(httpCode);
        writeJsonResponse(httpServletResponse, Collections.singletonMap("error", error));
    }

    private static final class ResponseWrapper extends SlingHttpServletResponseWrapper {
        ResponseWrapper(SlingHttpServletResponse wrappedResponse) {
            super(wrappedResponse);
        }

        @Override
        public void sendError(int sc) throws IOException {
            // Only sets the status: nothing is written, and the container's error page is not
            // used.
            super.setStatus(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            // The same error body as sendErrorWithDetails writes.
            super.setStatus(sc);
            writeErrorResponse(msg);
        }

        // Writes {"error": {"details": [errorMessage]}}
        private void writeErrorResponse(String errorMessage) throws IOException {
            Map<String, Object> error = new HashMap<String, Object>();
            error.put("details", new String[]{errorMessage});

            // Writes through the underlying Sling response rather than this wrapper.
            writeJsonResponse(super.getSlingResponse(), Collections.singletonMap("error", error));
        }
    }
}
