/*
 * Serves the fixed list of submission states a client can choose from, as a JSON array of
 * selection items that each pair a state's enum name with its description.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.dto.submission.Submission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        paths = "/services/dalverix/submissions/states.json"
)
public class SubmissionStatesServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionStatesServlet.class);

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // States appear in the array in the order listed here, and a state left out of this
            // call never reaches the client.
            objectMapper.writeValue(
                    response.getWriter(),
                    wrap(Submission.State.NEW,
                            Submission.State.CHANGED,
                            Submission.State.PUSHED,
                            Submission.State.PULLED,
                            Submission.State.FAILED,
                            Submission.State.CANCELED
                    )
            );
        } catch (IOException e) {
            // When writing fails, the error is logged and status 500 is set; the exception is not
            // rethrown.
            LOGGER.error("Can't write response. JSON processing error: ", e);
            response.setStatus(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private List<SelectionItem> wrap(Submission.State... values) {
        // Capacity follows the total number of State values; the list still grows if more are
        // passed.
        List<SelectionItem> selectionItems = new ArrayList<SelectionItem>(Submission.State.values().length);
        for (Submission.State state : values) {
            SelectionItem item = new SelectionItem(state.name(), state.getDescription());
            selectionItems.add(item);
        }
        return selectionItems;
    }

}
