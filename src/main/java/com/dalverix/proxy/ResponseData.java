package com.dalverix.proxy;

/**
 * Result of a context service call; a new instance holds an empty response body to fill.
 */
public class ResponseData {
    private final ResponseBody response = new ResponseBody();

    public ResponseBody getResponse() {
        return response;
    }
}
