/*
 * Builds one gateway client per call to link the CMS with the remote context API. activate reads
 * the command, upload and authentication endpoints once from component configuration. Each
 * createClient call then builds a new authenticator, a new websocket command transport and a new
 * HTTP upload client. All three read the bound NetworkSettings at build time, so each routes
 * through the configured proxy when one is enabled. The context class loader is switched to this
 * bundle's loader only while the builder runs.
 */
package com.dalverix.proxy.context.connection;

import com.dalverix.api.client.authentication.Authenticator;
import com.dalverix.api.client.authentication.HttpClientSettings;
import com.dalverix.cms.gateway.client.CmsGatewayClient;
import com.dalverix.cms.gateway.client.CmsGatewayClientBuilder;
import com.dalverix.cms.gateway.client.CmsGatewayClientException;
import com.dalverix.cms.gateway.client.internal.CommandChannelTransport;
import com.dalverix.cms.gateway.client.internal.CommandChannelWebsocketTransport;
import com.dalverix.configuration.network.NetworkSettings;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.container.grizzly.client.GrizzlyClientContainer;
import org.glassfish.tyrus.core.Base64Utils;

/**
 * Instance of this class is used to create the instances of {@link CmsGatewayClient} to process the connections between CMS and Dalverix Context API
 */
@Service(GatewayClientFactory.class)
@Component(label = "Dalverix - Context API Endpoints Configuration", metatype = true)
public class GatewayClientFactory {

    private static final String DEFAULT_COMMAND_URL = "wss://cms.dalverix.com/command/websocket";
    /**
     * Every built client gets this token type along with the authenticator.
     */
    private static final String TOKEN_TYPE = "Bearer";

    @Property(label = "Command", description = "Command endpoint URL", value = "wss://cms.dalverix.com/command/websocket")
    private static final String COMMAND_URL_PROP = "command.url";
    private static final String DEFAULT_UPLOAD_URL = "https://cms.dalverix.com/upload";
    @Property(label = "Upload", description = "Upload endpoint URL", value = "https://cms.dalverix.com/upload")
    private static final String UPLOAD_URL_PROP = "upload.url";
    /**
     * A bare host with no scheme, passed to the Authenticator as its host rather than as a full
     * URL.
     */
    private static final String DEFAULT_AUTHENTICATION_HOST = "api.dalverix.com";
    @Property(label = "Authentication", description = "Authentication endpoint URL", value = "api.dalverix.com")
    private static final String AUTHENTICATION_URL_PROP = "authentication.url";

    /**
     * Read again on every createClient call and never cached, so proxy changes made after
     * activation reach clients built afterwards.
     */
    @Reference
    private NetworkSettings networkSettings;

    private String commandChannelEndpointUrl;
    private String uploadChannelEndpointUrl;
    private String authenticatorHost;

    @Activate
    protected void activate(final Map<String, Object> properties) {
        // PropertiesUtil returns the default when the value is null, so an absent key yields the
        // default endpoint.
        commandChannelEndpointUrl = PropertiesUtil.toString(properties.get(COMMAND_URL_PROP), DEFAULT_COMMAND_URL);
        uploadChannelEndpointUrl = PropertiesUtil.toString(properties.get(UPLOAD_URL_PROP), DEFAULT_UPLOAD_URL);
        authenticatorHost = PropertiesUtil.toString(properties.get(AUTHENTICATION_URL_PROP), DEFAULT_AUTHENTICATION_HOST);
    }

    /**
     * Creates a new gateway client
     *
     * @param clientSettings project id, API user credentials and command executor of the client
     *
     * @return an instance of {@link CmsGatewayClient}
     *
     * @throws CmsGatewayClientException if the client cannot be built
     */
    public CmsGatewayClient createClient(final CmsGatewayClientSettings clientSettings) throws CmsGatewayClientException {
        // build with this bundle's class loader as the thread context class loader
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        // Code that loads classes through the thread context class loader then looks in this
        // bundle, so it can find classes such as the Grizzly container named by class name below.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            // Nothing is shared between clients: each call creates its own authenticator,
            // websocket ClientManager and async HTTP client.
            return CmsGatewayClientBuilder.create()
                    .setProjectId(clientSettings.getProjectId())
                    .setAuthenticator(createAuthenticator(clientSettings.getUserId(), clientSettings.getUserSecret()))
                    .setTokenType(TOKEN_TYPE)
                    .setCommandChannelEndpoint(commandChannelEndpointUrl)
                    .setUploadChannelEndpoint(uploadChannelEndpointUrl)
                    .setUploadChannelTransport(createUploadChannelHttpClient())
                    .setCommandChannelTransport(createCommandChannelTransport())
                    .setCommandExecutor(clientSettings.getExecutor())
                    .build();
        } finally {
            // Runs even when build throws, so the calling thread never keeps this bundle's loader.
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    private Authenticator createAuthenticator(final String userId, final String userSecret) {
        final HttpClientSettings httpClientSettings = new HttpClientSettings();
        // Picks an authenticated or anonymous proxy for the authentication HTTP calls; with no
        // proxy the settings object is passed on unchanged.
        if (networkSettings.isProxyEnabled()) {
            final HttpClientSettings.Proxy proxy;
            if (networkSettings.requireProxyAuthentication()) {
                proxy = HttpClientSettings.Proxy.withAuthentication(networkSettings.getProxyHost(),
                        networkSettings.getProxyPort(), networkSettings.getProxyUser(), networkSettings.getProxyPassword());
            } else {
                proxy = HttpClientSettings.Proxy.anonymous(networkSettings.getProxyHost(),
                        networkSettings.getProxyPort());
            }
            httpClientSettings.setProxy(proxy);
        }
        return new Authenticator(userId, userSecret, authenticatorHost, httpClientSettings);
    }

    private CommandChannelTransport createCommandChannelTransport() {
        // The container is passed by class name, which is why createClient sets the context class
        // loader first.
        final ClientManager clientManager = ClientManager.createClient(GrizzlyClientContainer.class.getName());

        if (networkSettings.isProxyEnabled()) {
            // The proxy URI always uses the http scheme with the configured host and port, even
            // though the command endpoint itself is a wss URL.
            clientManager.getProperties().put("org.glassfish.tyrus.client.proxy",
                    "http://" + networkSettings.getProxyHost() + ":" + networkSettings.getProxyPort());
            if (networkSettings.requireProxyAuthentication()) {
                final Map<String, String> headers = new HashMap<>();
                // The Tyrus client sends these headers to the proxy, giving it the Basic
                // credentials built below.
                headers.put("Proxy-Authorization", generateAuthorizationHeader());
                clientManager.getProperties().put("org.glassfish.tyrus.client.proxy.headers", headers);
            }
        }

        return new CommandChannelWebsocketTransport(clientManager);
    }

    private String generateAuthorizationHeader() {
        // For user "u" and password "p", "u:p" gives three UTF-8 bytes, which encode to "Basic
        // dTpw"; false asks for no line breaks in the encoded text.
        byte[] bytes = (networkSettings.getProxyUser() + ":" + networkSettings.getProxyPassword()).getBytes(Charset.forName("UTF-8"));

        return "Basic " + Base64Utils.encodeToString(bytes, false);
    }

    private CloseableHttpAsyncClient createUploadChannelHttpClient() {
        HttpAsyncClientBuilder clientBuilder = HttpAsyncClientBuilder.create();

        // With a proxy, the client is built from explicit settings only and system properties are
        // not read.
        if (networkSettings.isProxyEnabled()) {
            HttpHost proxyHost = new HttpHost(networkSettings.getProxyHost(), networkSettings.getProxyPort());
            clientBuilder = clientBuilder.setProxy(proxyHost);

            if (networkSettings.requireProxyAuthentication()) {
                BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // AuthScope built from the proxy HttpHost limits these credentials to that proxy's
                // host and port.
                credentialsProvider.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(networkSettings.getProxyUser(), networkSettings.getProxyPassword()));
                clientBuilder = clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
            return clientBuilder.build();

        }
        // Without a configured proxy, system properties such as JVM proxy settings decide how the
        // upload client connects.
        return clientBuilder.useSystemProperties().build();
    }


    protected void bindNetworkSettings(final NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    /**
     * Clears the field only when the outgoing service is the one held, so a replacement bound
     * before the old one is unbound is kept.
     */
    protected void unbindNetworkSettings(final NetworkSettings settings) {
        if (networkSettings == settings) {
            this.networkSettings = null;
        }
    }

}
