/*
 * Writes page status tracks as JSON at a fixed path for GET requests. It overrides dispatch from
 * PageStatusDataSourceProvider, receives the collected PageShortTrack records, and wraps them
 * together with their count.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.translation.datasource.PageShortTrack;
import com.dalverix.translation.datasource.PageStatusDataSourceProvider;

import java.io.IOException;
import java.util.Collection;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;

@SlingServlet(
        paths = "/services/dalverix/submission/pageStatus.json",
        methods = "GET",
		resourceTypes=""
        )
public class PageStatusServlet extends PageStatusDataSourceProvider {

    @Override
    public void dispatch(Collection<PageShortTrack> data, SlingHttpServletRequest req, SlingHttpServletResponse resp)
            throws IOException {
        // Encoding and content type are set before getWriter is called, so the writer encodes as
        // UTF-8.
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("application/json");
        new ObjectMapper().writeValue(resp.getWriter(), new ResponseWrapper(data));
    }

    /**
     * Serialized through its getters as results and records. Unlike the submissions listing,
     * results here is simply the size of records, captured at construction.
     */
    private static final class ResponseWrapper {
        private final int results;
        private final Collection<PageShortTrack> records;

        private ResponseWrapper(final Collection<PageShortTrack> records) {
            this.results = records.size();
            this.records = records;
        }

        public Collection<PageShortTrack> getRecords() {
            return records;
        }

        public int getResults() {
            return results;
        }
    }

}
