/*
 * Fetched content with its metadata. The stream, encoding and content type are fixed at
 * construction, while the base URL is set afterwards, and only on the HTML page path shown here.
 */
package com.dalverix.proxy.context;

import java.io.InputStream;

public class ResourceStream {
    private final InputStream contentStream;
    /**
     * For pages this is the charset name "UTF-8"; for resources it is the Content-Encoding header
     * value, which may be null.
     */
    private final String encoding;
    private final String contentType;
    /**
     * Stays null unless a caller sets it; it is the URL that the page content was fetched from.
     */
    private String baseUrl;

    public ResourceStream(InputStream contentStream, String encoding, String contentType) {
        this.contentStream = contentStream;
        this.encoding = encoding;
        this.contentType = contentType;
    }

    public InputStream getContentStream() {
        return contentStream;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
