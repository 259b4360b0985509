/*
 * A servlet filter that tags log output with the project id for requests to a set of service
 * paths. Before passing the request down the chain, it resolves the site config from the request
 * parameters through ServletUtils. When a config is found, it stores its project id in the SLF4J
 * MDC. The key is removed in a finally block after the chain returns, so the pooled request thread
 * does not carry it into the next request.
 */
package com.dalverix.rest;

import com.google.common.base.Joiner;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingFilter;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.request.RequestParameterMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Applies only to the listed /services/dalverix endpoints. It puts the request's projectId into
 * the logging MDC for the duration of the chain.
 */
@SlingFilter(order = Integer.MAX_VALUE)
@Property(name="sling.filter.pattern", value="/services/dalverix/(classic|content|components|submission|locales|sourcerename).*", propertyPrivate = true)
public class DalverixMDCFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DalverixMDCFilter.class);
    /**
     * The MDC key that log patterns can reference; it is also the only key this filter removes.
     */
    private static final String PROJECT_ID = "projectId";

    @Reference
    private ServletUtils servletUtils;

    @Override
    public void init(FilterConfig filterConfig) {
        LOGGER.debug("Initializing DalverixMDCFilter");
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // Safe only because the filter runs inside Sling, where every request is a
        // SlingHttpServletRequest.
        final SlingHttpServletRequest slingRequest = (SlingHttpServletRequest) request;

        // Any failure is caught inside insertIntoMDC, so a request whose site config cannot be
        // resolved still goes through the chain, just without a project id in the logs.
        insertIntoMDC(slingRequest);
        try {
            chain.doFilter(request, response);
        } finally {
            clearMDC();
        }
    }

    private void clearMDC() {
        // Removes only this filter's key, leaving other MDC entries set by other code untouched.
        MDC.remove(PROJECT_ID);
    }

    private void insertIntoMDC(SlingHttpServletRequest request) {
        try {
            DalverixSiteConfig siteConfig = servletUtils.getSiteConfigByRequest(request);
            if (siteConfig != null) {
                MDC.put(PROJECT_ID, siteConfig.getProjectId());
            } else {
                // No config means no lookup parameter was sent, so this is logged only at trace
                // level.
                LOGGER.trace("Request parameters for loading site config are not specified {}", dumpParameterMap(request.getRequestParameterMap()));
            }
        } catch (Exception e) {
            // Catches everything, including the exception ServletUtils throws when a lookup
            // parameter names a path with no config.
            LOGGER.error("Can't init MDC for request {}", dumpParameterMap(request.getRequestParameterMap()), e);
        }
    }

    @Override
    public void destroy() {
    }

    private String dumpParameterMap(RequestParameterMap requestParameterMap) {
        StringBuilder stringBuilder = new StringBuilder();
        // For parameters a=1 and b=x,y this yields "[a = [1]][b = [x,y]]", with each value
        // rendered through its string form.
        for (Map.Entry<String, RequestParameter[]> e : requestParameterMap.entrySet()) {
            stringBuilder.append("[").append(e.getKey()).append(" = ").append("[").append(Joiner.on(",").join(e.getValue())).append("]]");
        }
        return stringBuilder.toString();
    }

    protected void bindServletUtils(ServletUtils servletUtils) {
        this.servletUtils = servletUtils;
    }

    /**
     * Clears the field only when the outgoing service is the one held.
     */
    protected void unbindServletUtils(ServletUtils utils) {
        if(servletUtils == utils) {
            this.servletUtils = null;
        }
    }

}
