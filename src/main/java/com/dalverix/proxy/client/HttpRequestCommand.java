/*
 * Mutable holder for one outbound request: the target URI, POST form parameters, the server
 * credentials used to decide on Basic auth, the method type, and an optional raw "Name=value"
 * header.
 */
package com.dalverix.proxy.client;

import com.google.common.collect.Maps;

import java.util.Map;

public class HttpRequestCommand {

    private String uri;
    /**
     * Created eagerly and has no setter; callers fill the map returned by getParams. Its entries
     * are sent only for POST requests.
     */
    private Map<String, Object> params = Maps.newHashMap();

    private ServerConnectionParameters serverConnectionParameters;

    private RequestType requestType;
    private String customHttpHeader;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Map<String, Object> getParams() {
        return params;
    }


    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public ServerConnectionParameters getServerConnectionParameters() {
        return serverConnectionParameters;
    }

    public void setServerConnectionParameters(ServerConnectionParameters serverConnectionParameters) {
        this.serverConnectionParameters = serverConnectionParameters;
    }

    public static enum RequestType {
        GET,
        POST
    }

    /**
     * Expected format is "Name=value", split at the first '=' when the request is built.
     */
    public String getCustomHttpHeader() {
        return customHttpHeader;
    }

    public void setCustomHttpHeader(String customHttpHeader) {
        this.customHttpHeader = customHttpHeader;
    }
}
