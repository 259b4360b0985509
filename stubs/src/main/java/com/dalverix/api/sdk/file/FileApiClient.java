// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.file;

import com.dalverix.api.sdk.dto.file.StringResponse;
import com.dalverix.api.sdk.exceptions.DalverixApiException;
import com.dalverix.api.sdk.file.parameters.GetFileParameterBuilder;
import com.dalverix.api.sdk.file.response.FileLocaleStatus;

/**
 * The File API of one project.
 */
public interface FileApiClient {

    void deleteFile(String fileUri) throws DalverixApiException;

    void renameFile(String fileUri, String newFileUri) throws DalverixApiException;

    FileLocaleStatus getFileLocaleStatus(String fileUri, String locale) throws DalverixApiException;

    StringResponse getFile(GetFileParameterBuilder parameters) throws DalverixApiException;
}
