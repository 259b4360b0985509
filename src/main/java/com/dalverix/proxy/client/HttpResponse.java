/*
 * A mutable holder filled through its setters. The body is kept both as bytes and as a string, set
 * independently: setting one leaves the other unchanged. Arrays are stored as the references
 * passed in. Cookies can be set but not read here.
 */
package com.dalverix.proxy.client;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;

/**
 * Status, body, headers and cookies of a response to a context request, and the URL it came from.
 */
public class HttpResponse {
    private int status;
    private String bodyString;
    private byte[] body;
    private Header[] headers;
    private Cookie[] cookies;
    /**
     * Set separately from the rest of the response and only returned by its getter here.
     */
    private String baseUrl;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBodyString() {
        return bodyString;
    }

    public void setBodyString(String bodyString) {
        this.bodyString = bodyString;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Header[] getHeaders() {
        return headers;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
