package com.dalverix.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result code, data and messages of a context service call. The message list starts empty and
 * is added to.
 */
public class ResponseBody {

    /**
     * Each code carries the HTTP status answered for it.
     */
    public enum ResultCode {
        SUCCESS(200),
        VALIDATION_ERROR(400),
        AUTHORIZATION_ERROR(401),
        GENERAL_ERROR(500),
        MAINTENANCE_MODE_ERROR(503);

        private final int statusCode;

        ResultCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    private ResultCode code;
    private Map<String, ?> data;
    private final List<String> messages = new ArrayList<String>();

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public Map<String, ?> getData() {
        return data;
    }

    public void setData(Map<String, ?> data) {
        this.data = data;
    }

    public List<String> getMessages() {
        return messages;
    }
}
