/*
 * Returns the file types stored under a fixed configuration folder as JSON, answering GET and POST
 * the same way. All reading and writing is delegated to the ServletUtils service, which receives
 * the folder path and the response key "fileTypes". A DalverixException from it is logged and
 * turned into a ServletException.
 */
package com.dalverix.translation.ajax;

import com.dalverix.exception.DalverixException;
import com.dalverix.rest.ServletUtils;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that retrieves filetypes from the configuration folder.
 *
 */
@SlingServlet(
		paths = {FileTypesServlet.MAPPING_PATH}
)
public class FileTypesServlet extends SlingAllMethodsServlet {

	private static final Logger LOG = LoggerFactory.getLogger(FileTypesServlet.class);

	static final String MAPPING_PATH = "/services/translation/filetypes";

	// This is the repository folder that is read, and the next constant is the JSON key the list
	// is written under.
	private static final String FILE_TYPES_PATH = "/etc/dalverix/filetypes";
	private static final String FILE_TYPES_KEY = "fileTypes";

	@Reference
	private ServletUtils servletUtils;

	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		try
		{
			servletUtils.writeTypesJsonResponse(request, response, FILE_TYPES_PATH, FILE_TYPES_KEY);
		}
		catch (DalverixException e)
		{
			LOG.error("Fail load file types from repository ", e);
			// Rethrowing hands the failure to the servlet container to produce the error response.
			throw new ServletException(e);
		}
	}
	
	protected void bindServletUtils(ServletUtils servletUtils) {
		this.servletUtils = servletUtils;
	}

	protected void unbindServletUtils(ServletUtils utils) {
		// The field is cleared only if it still holds the departing instance.
		if (this.servletUtils == utils) {
			this.servletUtils = null;
		}
	}

}
