package com.dalverix.translation.dto;

/**
 * Holds one DalverixApiResponse; the field stays null until it is set.
 */
public class DalverixApiResponseWrapper {
    private DalverixApiResponse response;

    public DalverixApiResponse getResponse() {
        return response;
    }

    public void setResponse(DalverixApiResponse response) {
        this.response = response;
    }
}
