/*
 * GET endpoint that handles a translation callback. It reads token, fileUri, locale and
 * publishStatus and asks the callback service to download the translations. The reply is 200 on
 * success, 404 for a rejected token and 400 for an IllegalArgumentException. Other exceptions
 * propagate to Sling. It extends SlingAllMethodsServlet directly, so the JSON error handling of
 * the base servlet does not apply.
 */
package com.dalverix.translation.ajax;

import com.dalverix.callback.CallbackService;
import com.dalverix.callback.InvalidTokenException;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = { "GET" }, paths = "/services/dalverix/content/callback")
@Property(name = "sling.auth.requirements", value = "-" + CallbackServlet.CALLBACK_URI)
public class CallbackServlet extends SlingAllMethodsServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(CallbackServlet.class);
    public static final String CALLBACK_URI = "/services/dalverix/content/callback";

	@Reference
	private CallbackService callbackService;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
        logRequest(request);

        String token = request.getParameter("token");
        String fileUri = request.getParameter("fileUri");
        String locale = request.getParameter("locale");
		String publishStatus = request.getParameter("publishStatus");

        try {
			callbackService.triggerTranslationsDownload(token, fileUri, locale,
					"prepublished".equalsIgnoreCase(publishStatus));
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (InvalidTokenException e) {
            // A rejected token answers 404, the same status as a path that does not exist.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    private void logRequest(SlingHttpServletRequest request) {
        // The log text is built only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            StringBuilder debug = new StringBuilder().append("\t").append(request.getMethod()).append(" request to ").append(request.getRequestURI()).append("\n");

            Enumeration parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                // The cast is needed because getParameterNames returns a raw Enumeration.
                String paramName = (String) parameterNames.nextElement();
                // the callback token is a secret and is not written to the log
                String paramValue = "token".equals(paramName) ? "***" : request.getParameter(paramName);
                debug.append("\t\t").append(paramName).append(":").append(paramValue).append("\n");
            }
            LOGGER.debug(debug.toString());
        }
    }

	protected void bindCallbackService(CallbackService callbackService) {
		this.callbackService = callbackService;
	}

	protected void unbindCallbackService(CallbackService service) {
		if (callbackService == service) {
			callbackService = null;
		}
	}
}
