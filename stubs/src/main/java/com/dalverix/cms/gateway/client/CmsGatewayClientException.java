// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client;

public class CmsGatewayClientException extends Exception {

    public CmsGatewayClientException(String message) {
        super(message);
    }
}
