/*
 * Checked exception for a page, a resource or the site config needed to fetch them that could not
 * be loaded.
 */
package com.dalverix.proxy.context;

public class ResourceLoadingException extends Exception {
    public ResourceLoadingException() {
    }

    public ResourceLoadingException(String message) {
        super(message);
    }

    public ResourceLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
