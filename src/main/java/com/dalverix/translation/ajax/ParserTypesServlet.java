/*
 * Returns the parser types stored in the repository as JSON, for GET and POST alike. doGet builds
 * an exclusion list, adding "txt" when TranslatableContentConfigurationsService reports the TXT
 * parser disabled. It passes the repository path, the JSON key and that list to
 * ServletUtils.writeTypesJsonResponse. A DalverixException from that call is logged and rethrown
 * as ServletException.
 */
package com.dalverix.translation.ajax;

import com.dalverix.exception.DalverixException;
import com.dalverix.rest.ServletUtils;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = ParserTypesServlet.MAPPING_PATH)
public class ParserTypesServlet extends SlingAllMethodsServlet {
	
	private static final Logger LOG = LoggerFactory.getLogger(ParserTypesServlet.class);

	static final String MAPPING_PATH = "/services/translation/parsertypes";
	
	/**
	 * Repository location of the parser type definitions, passed on every request.
	 */
	private static final String PARSER_TYPES_PATH = "/etc/dalverix/parsertypes";

	/**
	 * Key under which the list appears in the JSON response.
	 */
	private static final String PARSER_TYPES_KEY = "parserTypes";

	/**
	 * Type name excluded from the response while the TXT parser is disabled.
	 */
	private static final String TXT_PARSER_NAME = "txt";
	
	@Reference
    private ServletUtils servletUtils;

	@Reference
	private TranslatableContentConfigurationsService translatableContentConfigurationsService;

	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
		throws ServletException, IOException 
	{
		// POST gets exactly the same response as GET.
		doGet(request, response);
	}
	
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
    		throws ServletException, IOException 
	{
		// Stays empty unless the TXT parser is disabled, in which case it holds only "txt".
		List<String> excludedParserTypes = new ArrayList<String>();
		if (translatableContentConfigurationsService.isDisableTxtParser()) {
			excludedParserTypes.add(TXT_PARSER_NAME);
		}
		
		try {
			servletUtils.writeTypesJsonResponse(request, response, PARSER_TYPES_PATH, PARSER_TYPES_KEY, excludedParserTypes);
		} catch (DalverixException e) {
			LOG.error("Fail load parser types from repository ", e);
			throw new ServletException(e);
		}
    }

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

	protected void bindTranslatableContentConfigurationsService(
			TranslatableContentConfigurationsService translatableContentConfigurationsService) {
		this.translatableContentConfigurationsService = translatableContentConfigurationsService;
	}
	
	protected void unbindTranslatableContentConfigurationsService(
			TranslatableContentConfigurationsService service) {
		if (translatableContentConfigurationsService == service) {
			translatableContentConfigurationsService = null;
		}
	}
}
