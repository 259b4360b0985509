/*
 * POST endpoint that cancels submissions in bulk. It parses the cancelSubmissions parameter as a
 * JSON array of CancelSubmission objects, passes the list to the cancel service, then writes a
 * success ActionResult as JSON. No failure result is written here; parse or service errors leave
 * as exceptions.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.dto.submission.ActionResult;
import com.dalverix.dto.submission.CancelSubmission;
import com.dalverix.services.CancelSubmissionService;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;

@SlingServlet(methods = "POST", paths = "/services/dalverix/submission/bulk/cancel")
public class CancelSubmissionsServlet extends SlingAllMethodsServlet {
	@Reference
	private CancelSubmissionService cancelSubmissionService;

	@Override
	protected void doPost(SlingHttpServletRequest request,
						  SlingHttpServletResponse response)
			throws ServletException, IOException {
        // Malformed JSON makes Jackson throw a JsonProcessingException, an IOException, before any
        // cancellation runs.
        List<CancelSubmission> cancelSubmissions = parseJsonList(request.getParameter("cancelSubmissions"),
                CancelSubmission.class);
		cancelSubmissionService.cancelSubmissions(cancelSubmissions);
        // Set before getWriter so the writer encodes the JSON as UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
		new ObjectMapper().writeValue(response.getWriter(), ActionResult.successResult());
    }

    /**
     * The collection type supplies the element class lost to erasure. Without it Jackson would
     * build a list of maps instead of CancelSubmission objects.
     */
    private static <T> List<T> parseJsonList(String jsonString, Class<T> genericType) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(jsonString,
                objectMapper.getTypeFactory().constructCollectionType(List.class, genericType));
    }

	protected void bindCancelSubmissionService(CancelSubmissionService cancelSubmissionService) {
		this.cancelSubmissionService = cancelSubmissionService;
	}

	protected void unbindCancelSubmissionService(CancelSubmissionService service) {
		if (cancelSubmissionService == service) {
			cancelSubmissionService = null;
		}
	}
}
