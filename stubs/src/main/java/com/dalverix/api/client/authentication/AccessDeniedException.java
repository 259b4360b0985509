// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.api.client.authentication;

/**
 * Refused credentials; the projects API stand-in puts it as the root cause of its failure.
 */
public class AccessDeniedException extends Exception {

    public AccessDeniedException(String message) {
        super(message);
    }
}
