/*
 * Returns the retrieval types stored in the repository as JSON, for GET and POST alike. Reading
 * and writing are delegated to ServletUtils.writeTypesJsonResponse with a fixed repository path
 * and response key. Unlike the parser types listing, it applies no exclusions, and ServletUtils is
 * its only injected service.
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

@SlingServlet(paths = RetrievalTypesServlet.MAPPING_PATH)
public class RetrievalTypesServlet extends SlingAllMethodsServlet {
	
	private static final Logger LOG = LoggerFactory.getLogger(RetrievalTypesServlet.class);

	static final String MAPPING_PATH = "/services/translation/retrievaltypes";
	
	private static final String RETRIEVAL_TYPES_KEY = "retrievalTypes";

	/**
	 * Repository location of the retrieval type definitions, passed on every request.
	 */
	private static final String RETRIEVAL_TYPES_PATH = "/etc/dalverix/retrievaltypes";
	
	@Reference
    private ServletUtils servletUtils;

	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
		throws ServletException, IOException 
	{
		// POST is answered exactly like GET.
		doGet(request, response);
	}
	
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
    		throws ServletException, IOException 
	{
		try {
			// Writes the types stored under RETRIEVAL_TYPES_PATH under the "retrievalTypes" key,
			// with no exclusions. A DalverixException is logged and rethrown.
			servletUtils.writeTypesJsonResponse(request, response, RETRIEVAL_TYPES_PATH, RETRIEVAL_TYPES_KEY);
		} catch (DalverixException e) {
			LOG.error("Fail load retrieval from repository ", e);
			throw new ServletException(e);
		}
    }

	/**
	 * OSGi SCR calls this to inject ServletUtils.
	 */
	protected void bindServletUtils(final ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    /**
     * Nulls the field only when the unbound instance is the one held, so a replacement that was
     * bound first survives.
     */
    protected void unbindServletUtils(final ServletUtils utils) {
        if (servletUtils == utils) {
            servletUtils = null;
        }
    }
}
