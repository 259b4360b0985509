/*
 * An OSGi component whose @Property constants declare the configuration keys and defaults shown in
 * the configuration console. activate converts the raw configuration values into typed fields, and
 * each getter returns the field unchanged. The fields are written only in activate, so the getters
 * report the configuration of the last activation. A missing key falls back to false for the two
 * flags and to an empty string for the text settings.
 */
package com.dalverix.configuration.network;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

/**
 * Proxy settings for the connections to Dalverix, read once per activation. By default no proxy
 * is used.
 */
@Service(NetworkSettings.class)
@Component(label = "Dalverix - Network Settings",
        description = "Proxy used for the connections to Dalverix", metatype = true)
public class NetworkSettingsImpl implements NetworkSettings {

    @Property(label = "Proxy enabled", description = "Connect to Dalverix through the proxy below", boolValue = false)
    private static final String PROXY_ENABLED = "proxy.enabled";

    @Property(label = "Proxy host", description = "Host name of the proxy", value = "")
    private static final String PROXY_HOST = "proxy.host";

    @Property(label = "Proxy port", description = "Port of the proxy", value = "")
    private static final String PROXY_PORT = "proxy.port";

    @Property(label = "Proxy authentication required", description = "Send the user and password below to the proxy", boolValue = false)
    private static final String PROXY_AUTHENTICATION_REQUIRED = "proxy.authentication.required";

    @Property(label = "Proxy user", description = "User name for the proxy", value = "")
    private static final String PROXY_USER = "proxy.user";

    /**
     * passwordValue marks this setting as a password, so the metatype console shows a password
     * field instead of a plain text field.
     */
    @Property(label = "Proxy password", description = "Password for the proxy", passwordValue = "")
    private static final String PROXY_PASSWORD = "proxy.password";

    private boolean proxyEnabled;
    private String proxyHost;
    /**
     * Integer, not int, so an unset port (null) stays distinct from any real port number.
     */
    private Integer proxyPort;
    private boolean proxyAuthenticationRequired;
    private String proxyUser;
    private String proxyPassword;

    /**
     * An empty port reads as null.
     */
    @Activate
    protected void activate(Map<String, Object> properties) {
        proxyEnabled = PropertiesUtil.toBoolean(properties.get(PROXY_ENABLED), false);
        proxyHost = PropertiesUtil.toString(properties.get(PROXY_HOST), "");
        // The port is read as text because its declared default is an empty string rather than a
        // number.
        String port = PropertiesUtil.toString(properties.get(PROXY_PORT), "");
        // Trimming allows padded input: " 8080 " gives 8080, and a blank or whitespace-only value
        // gives null. A value that is not a number, such as "80a", makes Integer.valueOf throw
        // NumberFormatException, so activation fails.
        proxyPort = StringUtils.isBlank(port) ? null : Integer.valueOf(port.trim());
        proxyAuthenticationRequired = PropertiesUtil.toBoolean(properties.get(PROXY_AUTHENTICATION_REQUIRED), false);
        // The user and password default to an empty string, not null, so callers get a string even
        // when authentication is off.
        proxyUser = PropertiesUtil.toString(properties.get(PROXY_USER), "");
        proxyPassword = PropertiesUtil.toString(properties.get(PROXY_PASSWORD), "");
    }

    @Override
    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    @Override
    public Integer getProxyPort() {
        return proxyPort;
    }

    @Override
    public boolean requireProxyAuthentication() {
        return proxyAuthenticationRequired;
    }

    @Override
    public String getProxyUser() {
        return proxyUser;
    }

    @Override
    public String getProxyPassword() {
        return proxyPassword;
    }
}
