/*
 * Checks that a server accepts the given connection parameters by sending a GET to its /siteadmin
 * page. A status below 400 yields a success with empty data; otherwise the error from
 * validateResponseStatus is returned.
 */
package com.dalverix.proxy;

import com.google.common.collect.ImmutableMap;
import com.dalverix.proxy.client.HttpRequestCommand;
import com.dalverix.proxy.client.HttpResponse;
import com.dalverix.proxy.client.ServerConnectionParameters;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(TestLoginService.class)
public class TestLoginService extends BaseContextService {

    public ResponseData testLogin(ServerConnectionParameters serverConnectionParameters) {
        // Builds its own command rather than calling get, so buildUrl is not applied.
        HttpResponse response = getHttpClient().execute(prepareHttpCommand(serverConnectionParameters));
        ResponseData data = validateResponseStatus(response.getStatus());
        if (data == null) {
            return newSuccessfulResponse(ImmutableMap.<String, String>of());
        }
        return data;
    }

    private HttpRequestCommand prepareHttpCommand(ServerConnectionParameters serverConnectionParameters) {
        final HttpRequestCommand command = new HttpRequestCommand();
        command.setRequestType(HttpRequestCommand.RequestType.GET);
        command.setUri(StringUtils.removeEnd(serverConnectionParameters.getServerUri(), "/") + "/siteadmin");
        command.setServerConnectionParameters(serverConnectionParameters);
        command.setCustomHttpHeader(contextConfigurationsService.getCustomHttpHeader());
        return command;
    }
}
