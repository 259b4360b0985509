// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.file;

import com.dalverix.api.sdk.ProxyConfiguration;
import com.dalverix.api.sdk.dto.file.StringResponse;
import com.dalverix.api.sdk.exceptions.DalverixApiException;
import com.dalverix.api.sdk.file.parameters.GetFileParameterBuilder;
import com.dalverix.api.sdk.file.response.Error;
import com.dalverix.api.sdk.file.response.FileLocaleStatus;
import com.dalverix.stub.StubService;

import java.util.Collections;

/**
 * The File API of one project, served by the in-process stand-in service. Every call checks the
 * user id and secret against the project; a refusal is a DalverixApiException whose message starts
 * with the error code (AUTHENTICATION_ERROR or VALIDATION_ERROR) and whose error carries the key.
 */
public class FileApiClientImpl implements FileApiClient {

    private final String projectId;
    private final String userId;
    private final String userSecret;

    private FileApiClientImpl(String projectId, String userId, String userSecret) {
        this.projectId = projectId;
        this.userId = userId;
        this.userSecret = userSecret;
    }

    @Override
    public void deleteFile(String fileUri) throws DalverixApiException {
        try {
            synchronized (StubService.LOCK) {
                StubService.project(projectId, userId, userSecret);
                StubService.deleteFile(projectId, fileUri);
            }
        } catch (StubService.Failure f) {
            throw toApiException(f);
        }
    }

    @Override
    public void renameFile(String fileUri, String newFileUri) throws DalverixApiException {
        try {
            synchronized (StubService.LOCK) {
                StubService.project(projectId, userId, userSecret);
                StubService.renameFile(projectId, fileUri, newFileUri);
            }
        } catch (StubService.Failure f) {
            throw toApiException(f);
        }
    }

    @Override
    public FileLocaleStatus getFileLocaleStatus(String fileUri, String locale) throws DalverixApiException {
        try {
            synchronized (StubService.LOCK) {
                StubService.project(projectId, userId, userSecret);
                return StubService.fileStatus(projectId, fileUri, locale);
            }
        } catch (StubService.Failure f) {
            throw toApiException(f);
        }
    }

    @Override
    public StringResponse getFile(GetFileParameterBuilder parameters) throws DalverixApiException {
        try {
            synchronized (StubService.LOCK) {
                StubService.project(projectId, userId, userSecret);
                return new StringResponse(StubService.download(projectId, parameters.getFileUri(), parameters.getLocale()));
            }
        } catch (StubService.Failure f) {
            throw toApiException(f);
        }
    }

    private static DalverixApiException toApiException(StubService.Failure f) {
        String code = f.getKind() == StubService.Failure.Kind.AUTHENTICATION ? "AUTHENTICATION_ERROR" : "VALIDATION_ERROR";
        return new DalverixApiException(code + ": " + f.getKey() + ": " + f.getMessage(),
                Collections.singletonList(new Error(f.getKey(), f.getMessage())));
    }

    public static class Builder {

        private final String projectId;
        private String userId;
        private String userSecret;

        public Builder(String projectId) {
            this.projectId = projectId;
        }

        public Builder baseDalverixApiUrl(String baseUrl) {
            return this;
        }

        public Builder authWithUserIdAndSecret(String userId, String userSecret) {
            this.userId = userId;
            this.userSecret = userSecret;
            return this;
        }

        public Builder proxyConfiguration(ProxyConfiguration proxyConfiguration) {
            return this;
        }

        public FileApiClient build() {
            return new FileApiClientImpl(projectId, userId, userSecret);
        }
    }
}
