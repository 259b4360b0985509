/*
 * Collects the result of a connection check: messages from the API side, messages from the context
 * side, and a flag telling whether the context check ran.
 */
package com.dalverix.translation.dto;

import java.util.List;

public class TestConnectionsResponse {
    private List<String> apiMessages;
    private List<String> contextMessages;
    /**
     * Defaults to false, so the flag stays false unless it is set explicitly.
     */
    private boolean contextTested;

    public List<String> getApiMessages() {
        return apiMessages;
    }

    public void setApiMessages(List<String> apiMessages) {
        this.apiMessages = apiMessages;
    }

    public List<String> getContextMessages() {
        return contextMessages;
    }

    public void setContextMessages(List<String> contextMessages) {
        this.contextMessages = contextMessages;
    }

    public boolean isContextTested() {
        return contextTested;
    }

    public void setContextTested(boolean contextTested) {
        this.contextTested = contextTested;
    }

    @Override
    public String toString() {
        // Null lists print as "null", so the method works on a freshly built instance.
        return "TestConnectionsResponse{" +
                "apiMessages=" + apiMessages +
                ", contextMessages=" + contextMessages +
                ", contextTested=" + contextTested +
                '}';
    }
}
