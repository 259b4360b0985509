/*
 * Tests connections on request: it reads a JSON document from the testConnectionParams request
 * parameter and maps it to a TestConnectionsRequest. The request goes to the injected
 * TestConnectionFacade, and the facade's result is written back as JSON by the base class's
 * writeJsonResponse. doGet and doPost both call the same testConnection method, so the endpoint
 * behaves the same for either verb.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.translation.dto.TestConnectionsRequest;
import com.dalverix.translation.dto.TestConnectionsResponse;
import com.dalverix.translation.service.smartlingsiteconfig.TestConnectionFacade;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(paths = TestConnectionServlet.MAPPING_PATH)
public class TestConnectionServlet extends BaseDalverixAjaxServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestConnectionServlet.class);

    /**
     * The servlet is bound to this fixed path instead of a resource type, so it answers whatever
     * resource is addressed.
     */
    static final String MAPPING_PATH = "/services/translation/testconnection";

    private static final String PARAMS = "testConnectionParams";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private TestConnectionFacade connectionFacade;

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException, ServletException {
        testConnection(request, response);
    }

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException, ServletException {
        testConnection(request, response);
    }

    private void testConnection(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        String connectionParams = request.getParameter(PARAMS);
        // Malformed JSON makes Jackson throw a processing exception, which is an IOException. It
        // is not caught here and leaves the servlet before the facade is called.
        TestConnectionsRequest testConnectionsRequest = MAPPER.readValue(connectionParams, TestConnectionsRequest.class);
        // Logs the request through its toString.
        LOGGER.info("Request test connections {}", testConnectionsRequest);
        TestConnectionsResponse testConnectionsResponse = connectionFacade.checkConnections(testConnectionsRequest);
        writeJsonResponse(response, testConnectionsResponse);
    }

    protected void bindConnectionFacade(final TestConnectionFacade connectionFacade) {
        this.connectionFacade = connectionFacade;
    }

    protected void unbindConnectionFacade(final TestConnectionFacade facade) {
        // Clears the field only when the facade being removed is the one held, so a facade bound
        // as a replacement survives.
        if (this.connectionFacade == facade) {
            this.connectionFacade = null;
        }
    }

}
