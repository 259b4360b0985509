package com.dalverix.proxy.context;

public class ResourceLoadingException extends Exception {
    public ResourceLoadingException() {
    }

    public ResourceLoadingException(String s) {
        super(s);
    }

    public ResourceLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
