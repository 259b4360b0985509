/*
 * Forwards a GET for any resource path or URL through the base service and returns the raw
 * HttpResponse unchanged. An empty or null URI is rejected before any request is made.
 */
package com.dalverix.proxy;

import com.dalverix.proxy.client.HttpResponse;
import com.dalverix.proxy.client.ServerConnectionParameters;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(GetResourceService.class)
public class GetResourceService extends BaseContextService {

    private static final String FILE_URI_IS_EMPTY = "Resource URI is required";

    public HttpResponse getResource(ServerConnectionParameters serverConnectionParameters, String resourceUri) {
        if (StringUtils.isEmpty(resourceUri)) {
            return toHttpResponse(newValidationErrorResponse(FILE_URI_IS_EMPTY));
        }

        return get(serverConnectionParameters, resourceUri);
    }

    private HttpResponse toHttpResponse(ResponseData responseData) {
        HttpResponse httpResponse = new HttpResponse();
        // The status comes from VALIDATION_ERROR's status code, and the body is the message list's
        // toString, "[Resource URI is required]", encoded with the platform default charset.
        httpResponse.setStatus(responseData.getResponse().getCode().getStatusCode());
        httpResponse.setBody(responseData.getResponse().getMessages().toString().getBytes());
        return httpResponse;
    }
}
