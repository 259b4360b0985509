// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.file.parameters;

/**
 * Parameters of a file download: file URI, locale and retrieval type.
 */
public class GetFileParameterBuilder {

    private final String fileUri;
    private final String locale;
    private RetrievalType retrievalType;

    public GetFileParameterBuilder(String fileUri, String locale) {
        this.fileUri = fileUri;
        this.locale = locale;
    }

    public GetFileParameterBuilder retrievalType(RetrievalType retrievalType) {
        this.retrievalType = retrievalType;
        return this;
    }

    public String getFileUri() {
        return fileUri;
    }

    public String getLocale() {
        return locale;
    }
}
