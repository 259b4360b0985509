// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.sdk.exceptions;

import com.dalverix.api.sdk.file.response.Error;

import java.util.List;

/**
 * A refused File API call. The message starts with the error code (VALIDATION_ERROR,
 * AUTHENTICATION_ERROR, ...); the original errors carry keys such as file.not.found.
 */
public class DalverixApiException extends Exception {

    private final List<Error> originalErrors;

    public DalverixApiException(String message, List<Error> originalErrors) {
        super(message);
        this.originalErrors = originalErrors;
    }

    public List<Error> getOriginalErrors() {
        return originalErrors;
    }
}
