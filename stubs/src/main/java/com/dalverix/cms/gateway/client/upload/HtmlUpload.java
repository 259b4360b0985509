// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.upload;

import com.dalverix.cms.gateway.client.command.GetHtmlCommand;

/**
 * The answer to a GetHtmlCommand: the page's HTML and the URL its relative references resolve against.
 */
public class HtmlUpload extends FileUpload {

    private String baseUrl;
    private String body;

    public HtmlUpload(GetHtmlCommand command) {
        super(command);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Read by the gateway stand-in. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Read by the gateway stand-in. */
    public String getBody() {
        return body;
    }
}
