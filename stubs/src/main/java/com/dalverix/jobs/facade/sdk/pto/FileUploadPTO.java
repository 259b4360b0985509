// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.jobs.facade.sdk.pto;

import java.util.List;
import java.util.Map;

/**
 * One file of a batch: its bytes, file type identifier, URI, the locales to authorize it for, the
 * callback URL and the directives.
 */
public class FileUploadPTO {

    private String fileType;
    private String fileUri;
    private byte[] file;
    private List<String> localeIdsToAuthorize;
    private String callbackUrl;
    private Map<String, String> directives;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }

    public List<String> getLocaleIdsToAuthorize() {
        return localeIdsToAuthorize;
    }

    public void setLocaleIdsToAuthorize(List<String> localeIdsToAuthorize) {
        this.localeIdsToAuthorize = localeIdsToAuthorize;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public Map<String, String> getDirectives() {
        return directives;
    }

    public void setDirectives(Map<String, String> directives) {
        this.directives = directives;
    }
}
