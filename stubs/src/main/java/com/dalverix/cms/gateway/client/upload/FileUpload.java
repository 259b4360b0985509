// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.upload;

import com.dalverix.cms.gateway.client.command.BaseCommand;

import java.io.InputStream;

/**
 * The answer to a command: the content of the resource it asked for.
 */
public class FileUpload {

    private final BaseCommand command;
    private InputStream contentStream;
    private String contentType;

    public FileUpload(BaseCommand command) {
        this.command = command;
    }

    public void setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
    }

    public void setContentType(String contentType, String charset) {
        this.contentType = contentType;
    }

    /** Read by the gateway stand-in. */
    public BaseCommand getCommand() {
        return command;
    }

    /** Read by the gateway stand-in. */
    public InputStream getContentStream() {
        return contentStream;
    }
}
