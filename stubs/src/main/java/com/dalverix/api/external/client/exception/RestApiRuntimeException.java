// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.external.client.exception;

import java.util.List;

/**
 * A refused REST call: the errors the service returned, and as cause the JAX-RS
 * NotFoundException (404) or the AccessDeniedException (wrong credentials) where one applies.
 */
public class RestApiRuntimeException extends RuntimeException {

    private final List<com.dalverix.web.api.v2.Error> errors;

    public RestApiRuntimeException(String message, List<com.dalverix.web.api.v2.Error> errors, Throwable cause) {
        super(message, cause);
        this.errors = errors;
    }

    public List<com.dalverix.web.api.v2.Error> getErrors() {
        return errors;
    }
}
