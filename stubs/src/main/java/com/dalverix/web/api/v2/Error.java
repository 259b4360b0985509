// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.web.api.v2;

/**
 * One error of a refused REST call.
 */
public class Error {

    private final String key;
    private final String message;

    public Error(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
