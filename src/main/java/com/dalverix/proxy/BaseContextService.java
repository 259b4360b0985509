/*
 * Abstract component base for services that call a remote server through an injected
 * ContextProxyHttpClient. Subclasses call get or post with connection parameters and a path or
 * URL. buildUrl makes the address absolute, buildCommand adds the custom header from
 * ContextConfigurationsService, and the client executes the request. Static helpers build
 * ResponseData results, and validateResponseStatus turns error statuses into result codes. It
 * returns null otherwise, so callers go on to their success handling. Both references must be
 * bound before get or post is called.
 */
package com.dalverix.proxy;

import com.dalverix.proxy.client.ContextProxyHttpClient;
import com.dalverix.proxy.client.HttpRequestCommand;
import com.dalverix.proxy.client.HttpResponse;
import com.dalverix.proxy.client.ServerConnectionParameters;
import com.dalverix.proxy.context.connection.ContextConfigurationsService;

import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(componentAbstract = true)
public class BaseContextService {

    /**
     * Built from getClass(), so each subclass logs under its own class name.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    private static final String SERVICE_ERROR = "Service Error";
    private static final String SERVICE_UNAVAILABLE = "Service Unavailable";

    @Reference
    private ContextProxyHttpClient httpClient;

    @Reference
    protected ContextConfigurationsService contextConfigurationsService;

    ContextProxyHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(ContextProxyHttpClient  httpClient) {
        this.httpClient = httpClient;
    }

    static ResponseData newSuccessfulResponse(Map<String, String> data) {
        ResponseData responseData = new ResponseData();
        responseData.getResponse().setCode(ResponseBody.ResultCode.SUCCESS);
        responseData.getResponse().setData(data);
        return responseData;
    }

    static ResponseData newValidationErrorResponse(String message) {
        ResponseData responseData = new ResponseData();
        responseData.getResponse().setCode(ResponseBody.ResultCode.VALIDATION_ERROR);
        responseData.getResponse().getMessages().add(message);
        return responseData;
    }

    static ResponseData newErrorResponse(ResponseBody.ResultCode code, String message) {
        ResponseData data = new ResponseData();
        data.getResponse().getMessages().add(message);
        data.getResponse().setCode(code);
        return data;
    }

    /**
     * Returns null for any status below 400, so null means no error. For example, 404 gives
     * AUTHORIZATION_ERROR with the reason phrase "Not Found", 503 gives MAINTENANCE_MODE_ERROR,
     * and 500 or 502 gives GENERAL_ERROR.
     */
    static ResponseData validateResponseStatus(int status) {
        // Every 4xx status is reported as AUTHORIZATION_ERROR, not only 401 and 403.
        if (isClientError(status)) {
            return newErrorResponse(ResponseBody.ResultCode.AUTHORIZATION_ERROR, HttpStatus.getStatusText(status));
        }
        // This check must come before the >= 500 test; otherwise 503 would be reported as
        // GENERAL_ERROR.
        if (status == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            return newErrorResponse(ResponseBody.ResultCode.MAINTENANCE_MODE_ERROR, SERVICE_UNAVAILABLE);
        }
        if (status >= 500) {
            return newErrorResponse(ResponseBody.ResultCode.GENERAL_ERROR, SERVICE_ERROR);
        }
        return null;

    }

    private static boolean isClientError(int status) {
        return status >= 400 && status < 500;
    }

    /**
     * Sends no parameters. The URI may be server-relative or absolute, as buildUrl resolves it.
     */
    protected HttpResponse get(ServerConnectionParameters serverConnectionParameters, String uri) {
        String url = buildUrl(uri, serverConnectionParameters.getServerUri());

        HttpRequestCommand command = buildGetCommand(url, serverConnectionParameters, contextConfigurationsService);
        return httpClient.execute(command);
    }

    private static HttpRequestCommand buildGetCommand(String url, ServerConnectionParameters serverConnectionParameters, ContextConfigurationsService contextConfigurationsService) {
        return buildCommand(HttpRequestCommand.RequestType.GET, url, serverConnectionParameters, contextConfigurationsService, null);
    }

    protected HttpResponse post(ServerConnectionParameters serverConnectionParameters, String uri, Map<String, String> params) {
        String url = buildUrl(uri, serverConnectionParameters.getServerUri());

        HttpRequestCommand command = buildPostCommand(url, serverConnectionParameters, contextConfigurationsService, params);
        return httpClient.execute(command);
    }

    private static HttpRequestCommand buildPostCommand(String url, ServerConnectionParameters serverConnectionParameters, ContextConfigurationsService contextConfigurationsService, Map<String, String> params) {
        return buildCommand(HttpRequestCommand.RequestType.POST, url, serverConnectionParameters, contextConfigurationsService, params);
    }

    /**
     * params is null for GET and copied into the command for POST. contextConfigurationsService is
     * read on every call, so it must be bound.
     */
    private static HttpRequestCommand buildCommand(HttpRequestCommand.RequestType type, String url, ServerConnectionParameters serverConnectionParameters, ContextConfigurationsService contextConfigurationsService, Map<String, String> params) {
        final HttpRequestCommand command = new HttpRequestCommand();
        command.setRequestType(type);
        command.setUri(url);
        command.setServerConnectionParameters(serverConnectionParameters);
        command.setCustomHttpHeader(contextConfigurationsService.getCustomHttpHeader());
        if (params != null) {
            command.getParams().putAll(params);
        }
        return command;
    }

    private static String buildUrl(String sourcePath, String serverUri) {
        String uri;
        if (sourcePath.matches("/[\\w,\\W]*")) {
            // Dropping one trailing slash from the server URI avoids a double slash before the
            // path.
            uri = StringUtils.removeEnd(serverUri, "/") + sourcePath;
        } else if (sourcePath.matches("\\w*://[\\w,\\W]*")) {
            uri = sourcePath;
        } else {
            uri = "http://" + sourcePath;
        }
        return uri;
    }

    protected void bindHttpClient(ContextProxyHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    protected void unbindHttpClient(ContextProxyHttpClient httpClient) {
        // A reference is cleared only when it is the one currently held, so a late unbind of an
        // old client does not drop a newer binding.
        if (this.httpClient == httpClient) {
            this.httpClient = null;
        }
    }

    protected void bindContextConfigurationsService(ContextConfigurationsService contextConfigurationsService) {
        this.contextConfigurationsService = contextConfigurationsService;
    }

    protected void unbindContextConfigurationsService(ContextConfigurationsService contextConfigurationsService) {
        // Same identity check as unbindHttpClient.
        if (this.contextConfigurationsService == contextConfigurationsService) {
            this.contextConfigurationsService = null;
        }
    }
}
