/*
 * Answers JSON requests carrying the strings.tcc selectors. It asks a factory for an assistant
 * suited to the request and writes the grid content that assistant builds, serialized as JSON.
 * Repository and configuration failures are logged with the resource path and rethrown as servlet
 * exceptions.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.TranslationControlCenterAssistant;
import com.dalverix.translation.TranslationControlCenterAssistantsFactory;

import java.io.IOException;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves {@code 'strings.tcc'} selector requests with {@code 'json'} extension on any resource, writing the
 * TCC grid content of the requested node as JSON.
 */
@SlingServlet(
        resourceTypes = "sling/servlet/default",
        selectors = "strings.tcc",
        extensions = "json"
)
public class TccGridRenderingServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(TccGridRenderingServlet.class);
    /**
     * One mapper is shared by all requests; Jackson's ObjectMapper can serialize concurrently once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private TranslationControlCenterAssistantsFactory assistantsFactory;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        try {
            TranslationControlCenterAssistant assistant = assistantsFactory.getAssistant(request);
            // With no assistant for the request, the method returns before setting the content
            // type or writing a body, which leaves an empty response with the default status.
            if (assistant == null) {
                return;
            }
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            List<?> gridInfo = assistant.getGridContent(request);
            response.getWriter().print(MAPPER.writeValueAsString(gridInfo));
        } catch (RepositoryException | DalverixConfigException e) {
            // SLF4J fills the placeholder with the resource path and, because the exception is the
            // last argument, logs it with its stack trace.
            LOGGER.error("Couldn't build grid info for node {} for TCC.", request.getResource().getPath(), e);
            throw new ServletException(e);
        }
    }

    protected void bindAssistantsFactory(TranslationControlCenterAssistantsFactory assistantsFactory) {
        this.assistantsFactory = assistantsFactory;
    }

    protected void unbindAssistantsFactory(TranslationControlCenterAssistantsFactory factory) {
        if (assistantsFactory == factory) {
            assistantsFactory = null;
        }
    }
}
