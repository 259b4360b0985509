/*
 * OSGi component that builds File API clients for a project, using a configurable endpoint URL and
 * the shared proxy settings. activate must run before createFileApiClient because it fills apiUrl.
 * Each createFileApiClient call starts its own builder and returns a new client.
 */
package com.dalverix.connect;

import com.dalverix.api.sdk.ProxyConfiguration;
import com.dalverix.api.sdk.file.FileApiClient;
import com.dalverix.api.sdk.file.FileApiClientImpl;
import com.dalverix.configuration.network.NetworkSettings;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Service(FileApiClientAdapterFactory.class)
@Component(label = "Dalverix - File API Connection Configuration",
        description = "Configure endpoint for Dalverix File API web-services", metatype = true)
public class FileApiClientAdapterFactory {

    private static final String DEFAULT_API_URL = "https://api.dalverix.com";
    /**
     * Configuration key under which the endpoint is read; its metatype default is the same
     * DEFAULT_API_URL used as the fallback in activate.
     */
    @Property(label = "Endpoint URL", description = "Endpoint for File API Services", value = DEFAULT_API_URL)
    private static final String API_URL = "api.url";

    @Reference
    private NetworkSettings networkSettings;

    private String apiUrl;

    @Activate
    protected void activate(Map<String, Object> properties) {
        // PropertiesUtil falls back to DEFAULT_API_URL when the key is absent or null, so an empty
        // configuration map still yields the production endpoint.
        apiUrl = PropertiesUtil.toString(properties.get(API_URL), DEFAULT_API_URL);
    }

    public FileApiClient createFileApiClient(String projectId, String userId, String userSecret) {
        FileApiClientImpl.Builder fileApiClientBuilder = new FileApiClientImpl.Builder(projectId)
                .baseDalverixApiUrl(apiUrl)
                .authWithUserIdAndSecret(userId, userSecret);

        // User and password are copied only when the proxy also requires authentication, as in
        // ApiInstanceBuilder.
        if (networkSettings.isProxyEnabled()) {
            ProxyConfiguration proxyConfig = new ProxyConfiguration();
            proxyConfig.setHost(networkSettings.getProxyHost());
            proxyConfig.setPort(networkSettings.getProxyPort());
            if (networkSettings.requireProxyAuthentication()) {
                proxyConfig.setUsername(networkSettings.getProxyUser());
                proxyConfig.setPassword(networkSettings.getProxyPassword());
            }

            // The builder call's return value is reassigned, so the proxy setting is kept whether
            // the builder returns itself or a new instance.
            fileApiClientBuilder = fileApiClientBuilder.proxyConfiguration(proxyConfig);
        }

        return fileApiClientBuilder.build();
    }

    protected void bindNetworkSettings(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    /**
     * Clears only when the departing service is the bound one, leaving a newer binding intact.
     */
    protected void unbindNetworkSettings(NetworkSettings toUnbind) {
        if (this.networkSettings == toUnbind) {
            this.networkSettings = null;
        }
    }
}
