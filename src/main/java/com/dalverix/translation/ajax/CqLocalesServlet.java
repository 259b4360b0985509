/*
 * Serves the list of CQ locales as JSON at a fixed path, answering GET and POST the same way.
 * doGet adapts the request's resource resolver to a JCR session and passes it to the locale
 * service's findAll. Each locale returned is written as an object holding its full name under
 * "label" and its path under "path", and all of them sit inside one "cqLocales" array. The service
 * field is set and cleared only through the bind/unbind pair.
 */
package com.dalverix.translation.ajax;

import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.service.CqLocaleService;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		paths = {CqLocalesServlet.MAPPING_PATH}
)
public class CqLocalesServlet extends SlingAllMethodsServlet {

	// The servlet annotation reads this constant, so changing it moves the endpoint.
	static final String MAPPING_PATH = "/services/translation/cqlocales";

	private static final Logger LOG = LoggerFactory.getLogger(CqLocalesServlet.class);
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CHARSET_ENCODING = "utf-8";

	private static final String CQ_LOCALES_KEY = "cqLocales";
	private static final String LABEL_KEY = "label";
	private static final String PATH_KEY = "path";

	@Reference
	CqLocaleService cqLocaleService;
	
	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		// POST is delegated unchanged, so both methods return the same list.
		doGet(request, response);
	}

	@Override
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {

		ResourceResolver resourceResolver = request.getResourceResolver();
		Session session = resourceResolver.adaptTo(Session.class);

		try
		{
			// Content type and encoding are set before getWriter is called, because a servlet
			// writer's charset is fixed once the writer is obtained.
			response.setContentType(CONTENT_TYPE_JSON);
			response.setCharacterEncoding(CHARSET_ENCODING);

			JSONWriter jsonWriter = new JSONWriter(response.getWriter());
			// The result has the shape {"cqLocales":[{"label":...,"path":...}, ...]}; when findAll
			// yields nothing the array is empty.
			jsonWriter.object();
			jsonWriter.key(CQ_LOCALES_KEY);
			jsonWriter.array();

			for (CqLocale cqLocale : cqLocaleService.findAll(session)) {
				jsonWriter.object();
				jsonWriter.key(LABEL_KEY).value(cqLocale.getFullLocaleName());
				jsonWriter.key(PATH_KEY).value(cqLocale.getPath());
				jsonWriter.endObject();
			}
			
			jsonWriter.endArray();
			jsonWriter.endObject();
		} catch (RepositoryException ex) {
			// A repository failure is rethrown as ServletException, though part of the JSON may
			// already have been written.
			LOG.error("Fail load cq locales from repository ", ex);
			throw new ServletException(ex);
		} catch (JSONException ex) {
			// A JSON writer error is only logged at info level and not rethrown, so the request
			// ends normally with whatever output was already written.
			LOG.info("Error on JSON process",ex);
		}
	}
	
	protected void bindCqLocaleService(CqLocaleService cqLocaleService) {
		this.cqLocaleService = cqLocaleService;
	}

	protected void unbindCqLocaleService(CqLocaleService cqLocaleService) {
		// The field is cleared only if the departing service is the one currently held, so an
		// unbind that arrives after a newer bind keeps the newer service.
		if (this.cqLocaleService == cqLocaleService) {
			this.cqLocaleService = null;
		}
	}
}
