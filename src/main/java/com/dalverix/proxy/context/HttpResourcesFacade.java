/*
 * Loads a submitted HTML page or a single resource for a project whose site config is found by
 * project id, user id and secret. Both public paths resolve the config, build
 * ServerConnectionParameters from it and delegate to an injected service. Pages are re-encoded as
 * UTF-8, may get an extra class on the html tag when overrideContext is set, and take their
 * content type and base URL from the service's data map. Resources keep the raw bytes and take
 * their metadata from the response headers; any status other than 200 becomes a
 * ResourceLoadingException.
 */
package com.dalverix.proxy.context;

import com.google.common.base.Optional;
import com.dalverix.proxy.GetHtmlService;
import com.dalverix.proxy.GetResourceService;
import com.dalverix.proxy.ResponseBody;
import com.dalverix.proxy.ResponseData;
import com.dalverix.proxy.client.HttpResponse;
import com.dalverix.proxy.client.ServerConnectionParameters;
import com.dalverix.translation.model.smartlingsiteconfig.ContentDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.ContentDalverixSiteConfigService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(WebResourcesFacade.class)
@Component
public class HttpResourcesFacade implements WebResourcesFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpResourcesFacade.class);

    private static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * Without DOTALL the match stays on one line and captures the token after "Content-Type: " up
     * to the next whitespace.
     */
    private static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile(".*Content-Type: (\\S*).*");
    /**
     * Group 1 is the opening quote and \1 requires the same closing quote; group 2 is the class
     * list. Matching is case-sensitive, so "<HTML" is not found.
     */
    private static final String REGEX_HTML_CLASS_ATTRIBUTE = "<html[^>]*?class\\s*=\\s*(['\"])([^'\"]+?)\\1[^>]*?>";
    private static final String OVERRIDE_CONTEXT_CLASS = "sl-override-context";
    private static final Pattern HTML_CLASS_PATTERN = Pattern.compile(REGEX_HTML_CLASS_ATTRIBUTE);
    /**
     * Instance state set through setOverrideContext and read on every later page load, so it
     * applies to all callers of this component instance until it is changed.
     */
    private boolean overrideContext;

    @Reference
    private GetHtmlService htmlService;

    @Reference
    private ContentDalverixSiteConfigService contentDalverixSiteConfigService;

    @Reference
    private GetResourceService resourceService;

    @Override
    public ResourceStream loadSubmittedPage(String projectId,
                                            String userId,
                                            String userSecret,
                                            String fileUri) throws ResourceLoadingException {
        DalverixSiteConfig siteConfig = dalverixSiteConfig(projectId, userId, userSecret);
        ServerConnectionParameters serverConnectionParameters = mapToServerConnectionParameters(siteConfig);
        return loadHtml(fileUri, serverConnectionParameters);
    }

    private ResourceStream loadHtml(String fileUri, ServerConnectionParameters serverConnectionParameters)
            throws ResourceLoadingException {
        ResponseData htmlResponseData = htmlService.getHtml(serverConnectionParameters, fileUri);
        // A missing "body" entry becomes an empty string, so a successful response with no body
        // still yields an empty stream.
        if (htmlResponseData.getResponse().getCode() == ResponseBody.ResultCode.SUCCESS) {
            String body = StringUtils.defaultString((String) htmlResponseData.getResponse().getData().get("body"));
            if (overrideContext) {
                body = addOverrideContextClass(body);
            }
            // The stream is always UTF-8 bytes and the reported encoding is "UTF-8", whatever
            // charset the headers name.
            InputStream contentStream = new ByteArrayInputStream(body.getBytes(CHARSET));
            String headersString = (String) htmlResponseData.getResponse().getData().get("headers");
            String contentType = extractContentType(headersString);
            ResourceStream resourceStream = new ResourceStream(contentStream, CHARSET.name(), contentType);
            resourceStream.setBaseUrl((String) htmlResponseData.getResponse().getData().get("baseUrl"));
            return resourceStream;
        } else {
            // Any result code other than SUCCESS is turned into an exception carrying the first
            // service message, if there is one.
            throw fromErrorResponse(htmlResponseData);
        }
    }

    private String addOverrideContextClass(String body) {
        LOGGER.info("Update Context Flag was set");
        // Only the first html tag that has a quoted class attribute is changed. For example, <html
        // class="a b"> becomes <html class="a b sl-override-context">.
        Matcher matcher = HTML_CLASS_PATTERN.matcher(body);
        if (matcher.find()) {
            LOGGER.debug("Added class sl-override-context to html class attribute");
            String existingClasses = matcher.group(2);
            // Only the class attribute of the html tag is changed
            return new StringBuilder().append(body, 0, matcher.start(2)).append(existingClasses).append(' ')
                    .append(OVERRIDE_CONTEXT_CLASS).append(body.substring(matcher.end(2))).toString();
        } else {
            LOGGER.debug("Added html class attribute with class sl-override-context");
            // With no class attribute, every occurrence of "<html" in the body is rewritten. For
            // example, <html lang="en"> becomes <html class="sl-override-context" lang="en">.
            return body.replace("<html", "<html class=\"" + OVERRIDE_CONTEXT_CLASS + "\"");
        }
    }

    /**
     * Returns the raw token, so "Content-Type: text/html; charset=UTF-8" gives "text/html;" with
     * the semicolon and no charset. Returns null when no such header text is found.
     */
    private static String extractContentType(String headersString) {
        Matcher matcher = CONTENT_TYPE_PATTERN.matcher(headersString);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    @Override
    public ResourceStream loadResource(String projectId,
                                       String userId,
                                       String userSecret,
                                       String resourceUrl) throws ResourceLoadingException {
        DalverixSiteConfig siteConfig = dalverixSiteConfig(projectId, userId, userSecret);
        ServerConnectionParameters serverConnectionParameters = mapToServerConnectionParameters(siteConfig);
        return loadResource(resourceUrl, serverConnectionParameters);
    }

    @Override
    public void setOverrideContext(boolean overrideContext) {
        this.overrideContext = overrideContext;
    }

    /**
     * Only status 200 counts as success. Header names are compared without regard to case, and if
     * a header repeats, the last one wins.
     */
    private ResourceStream loadResource(String resourceUrl, ServerConnectionParameters serverConnectionParameters)
            throws ResourceLoadingException {
        HttpResponse response = resourceService.getResource(serverConnectionParameters, resourceUrl);
        if (response.getStatus() == 200) {
            String encoding = null;
            String contentType = null;
            for (Header header : response.getHeaders()) {
                if ("Content-Encoding".equalsIgnoreCase(header.getName())) {
                    // This holds the Content-Encoding value, for example "gzip", not a charset; it
                    // stays null when the header is absent.
                    encoding = header.getValue();
                } else if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    contentType = header.getValue();
                }
            }
            // A missing body becomes an empty stream instead of null.
            byte[] body = response.getBody() != null ? response.getBody() : new byte[0];
            return new ResourceStream(new ByteArrayInputStream(body), encoding, contentType);
        } else {
            throw new ResourceLoadingException("Error code: " + response.getStatus());
        }
    }

    /**
     * A missing config and a repository failure both end up as ResourceLoadingException. The
     * repository cause is logged here but not attached to the exception that is thrown.
     */
    private DalverixSiteConfig dalverixSiteConfig(String projectId,
                                                    String userId,
                                                    String userSecret) throws ResourceLoadingException {
        try {
            Optional<ContentDalverixSiteConfig> siteConfigOptional = contentDalverixSiteConfigService
                    .getConfigByProjectIdUserIdUserSecret(projectId, userId, userSecret);
            if (!siteConfigOptional.isPresent()) {
                LOGGER.error("Could not find config for project '{}' with specified API Key.", projectId);
                throw new ResourceLoadingException(String
                        .format("Could not find config for project %s with specified API Key.", projectId));
            }
            return siteConfigOptional.get();
        } catch (RepositoryException e) {
            LOGGER.info("Error while reading repository:", e);
            throw new ResourceLoadingException("Error while reading repository");
        }
    }

    /**
     * Throws when the configured server URI is malformed, before any request is made.
     */
    private ServerConnectionParameters mapToServerConnectionParameters(DalverixSiteConfig siteConfig)
            throws ResourceLoadingException {
        return new ServerConnectionParameters(siteConfig.getLogin(), siteConfig.getPassword(),
                siteConfig.getServerUri());
    }

    /**
     * Only the first message is kept; with no messages the exception has no message at all.
     */
    private static ResourceLoadingException fromErrorResponse(ResponseData responseData) {
        List<String> messages = responseData.getResponse().getMessages();
        ResourceLoadingException resourceLoadingException;
        if (messages.isEmpty()) {
            resourceLoadingException = new ResourceLoadingException();
        } else {
            resourceLoadingException = new ResourceLoadingException(messages.get(0));
        }
        return resourceLoadingException;
    }

    protected void bindHtmlService(GetHtmlService htmlService) {
        this.htmlService = htmlService;
    }

    /**
     * Clears the reference only if it is the service being unbound, so unbinding an old service
     * after a new one has been bound does not drop the new one. The other unbind methods follow
     * the same rule.
     */
    protected void unbindHtmlService(GetHtmlService service) {
        if (this.htmlService == service) {
            this.htmlService = null;
        }
    }

    protected void bindContentDalverixSiteConfigService(ContentDalverixSiteConfigService contentDalverixSiteConfigService) {
        this.contentDalverixSiteConfigService = contentDalverixSiteConfigService;
    }

    protected void unbindContentDalverixSiteConfigService(ContentDalverixSiteConfigService service) {
        if (this.contentDalverixSiteConfigService == service) {
            this.contentDalverixSiteConfigService = null;
        }
    }

    protected void bindResourceService(GetResourceService resourceService) {
        this.resourceService = resourceService;
    }

    protected void unbindResourceService(GetResourceService service) {
        if (this.resourceService == service) {
            this.resourceService = null;
        }
    }
}
