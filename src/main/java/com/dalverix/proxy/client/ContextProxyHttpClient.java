/*
 * Sends one GET or POST described by an HttpRequestCommand through Commons HttpClient 3 and turns
 * the reply into an HttpResponse. execute first builds the method: POST form parameters, an
 * optional custom header, and Basic credentials only when the URI points at the configured server.
 * It then creates a new client for that call, runs the method and copies the status, body, headers
 * and cookies. An IOException becomes a bare response with status 500, and the connection is
 * released in the finally block on every path.
 */
package com.dalverix.proxy.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ContextProxyHttpClient.class)
public class ContextProxyHttpClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextProxyHttpClient.class);


    /**
     * Connect timeout in milliseconds (2 seconds); SOCKET_TIMEOUT is the read timeout (10
     * seconds).
     */
    private static final int CONNECTION_TIMEOUT = 2000;
    private static final int SOCKET_TIMEOUT = 10000;


    /**
     * Reads the body twice, as text and as bytes; Commons HttpClient buffers the body, so both
     * calls see the same content. An empty text body is stored as null, while the byte body is
     * kept as returned.
     */
    private static HttpResponse readResponseData(HttpMethodBase httpMethod) throws IOException {
        String body = httpMethod.getResponseBodyAsString();
        Header[] headers = httpMethod.getResponseHeaders();

        HttpResponse response = new HttpResponse();
        response.setStatus(httpMethod.getStatusCode());
        response.setBodyString(StringUtils.isEmpty(body) ? null : body);
        response.setBody(httpMethod.getResponseBody());
        response.setHeaders(headers);
        return response;
    }

    /**
     * Logs at most the first 400 characters of the body, and a body length of 0 when there are no
     * bytes.
     */
    private static void traceResponse(HttpResponse response) {
        LOGGER.trace("Response for URL {}\n\tStatus: {}\n\tBody length: {}\n\tHeaders:\n{}\n\tBody:\n{}",
                response.getBaseUrl(),
                response.getStatus(),
                response.getBody() == null ? 0 : response.getBody().length,
                response.getHeaders(),
                StringUtils.left(response.getBodyString(), 400));
    }

    /**
     * Registers the custom https Protocol in HttpClient's static registry, so it replaces the
     * https handling for every client in the JVM, not just this one. It keeps the default port of
     * the protocol it replaces, and it runs again on each call.
     */
    private static HttpClient createHttpClient() {
        String scheme = "https";
        Protocol baseHttps = Protocol.getProtocol(scheme);
        int defaultPort = baseHttps.getDefaultPort();

        ProtocolSocketFactory customFactory = new CustomHttpsSocketFactory();
        Protocol customHttps = new Protocol(scheme, customFactory, defaultPort);
        Protocol.registerProtocol(scheme, customHttps);

        HttpClient httpClient = new HttpClient();
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(SOCKET_TIMEOUT);

        return httpClient;
    }

    /**
     * Any request type other than GET is sent as POST, and parameters are sent only for POST, as
     * form fields built with toString(). A null parameter value throws NullPointerException.
     */
    private static HttpMethodBase getHttpMethod(HttpRequestCommand command) {
        HttpMethodBase httpMethod;
        if (command.getRequestType().equals(HttpRequestCommand.RequestType.GET)) {
            httpMethod = new GetMethod(command.getUri());
        } else {
            PostMethod postMethod = new PostMethod(command.getUri());
            for (Map.Entry<String, Object> param : command.getParams().entrySet()) {
                postMethod.addParameter(param.getKey(), param.getValue().toString());
            }
            httpMethod = postMethod;
        }
        addCustomRequestHeader(command, httpMethod);
        addAuthorizationToServerResources(command, httpMethod);
        // Retries up to 3 times, but never a request that was already fully sent.
        httpMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        LOGGER.trace("{} request to URL: {}\n\tParameters: {}", httpMethod.getName(), command.getUri(), command.getParams());
        return httpMethod;
    }

    private static void addCustomRequestHeader(HttpRequestCommand command, HttpMethodBase method) {
        String headerString = command.getCustomHttpHeader();

        if (StringUtils.isEmpty(headerString)) {
            return;
        }

        // Splits at the first '=', so "X-Token=a=b" gives the name "X-Token" and the value "a=b".
        String headerName = StringUtils.left(headerString, StringUtils.indexOf(headerString, "="));
        String headerValue = StringUtils.substringAfter(headerString, "=");

        method.addRequestHeader(headerName, headerValue);
    }

    /**
     * Credentials go only to the configured server, so other hosts never get them. A URI that
     * cannot be parsed is logged and sent without the header.
     */
    private static void addAuthorizationToServerResources(HttpRequestCommand command, HttpMethodBase method) {
        ServerConnectionParameters serverConnectionParameters = command.getServerConnectionParameters();
        String serverHost = serverConnectionParameters.getHost();
        int serverPort = serverConnectionParameters.getPort();
        String login = serverConnectionParameters.getLogin();
        String password = serverConnectionParameters.getPassword();
        URL url = null;
        try {
            url = new URL(command.getUri());
        } catch (MalformedURLException e) {
            LOGGER.error("Error parsing uri {}:", command.getUri(), e);
        }
        if (url != null && url.getHost().equals(serverHost) && url.getPort() == serverPort) {
            // The header value is "Basic " followed by Base64 of "login:password".
            final String encoding = Base64.encode(String.format("%s:%s", login, password));
            method.addRequestHeader("Authorization", "Basic " + encoding);
        }
    }

    public HttpResponse execute(HttpRequestCommand command) {
        HttpMethodBase httpMethod = getHttpMethod(command);
        // A new client per call means the cookies copied below come only from this exchange.
        HttpClient httpClient = createHttpClient();
        try {
            httpClient.executeMethod(httpMethod);
            HttpResponse response = readResponseData(httpMethod);
            response.setCookies(httpClient.getState().getCookies());
            response.setBaseUrl(command.getUri());
            traceResponse(response);
            return response;
        } catch (IOException e) {
            LOGGER.error("Could not complete request to '{}':", command.getUri(), e);
            HttpResponse response = new HttpResponse();
            // Transport failures are reported as status 500 with no body or headers, and callers
            // treat that like any other status that is not 200.
            response.setStatus(500);
            return response;
        } finally {
            httpMethod.releaseConnection();
        }
    }
}
