/*
 * Proxy settings read by the API client builders: host, port and optional credentials.
 */
package com.dalverix.configuration.network;

public interface NetworkSettings {

    public boolean isProxyEnabled();
    public String getProxyHost();
    public Integer getProxyPort();

    public boolean requireProxyAuthentication();
    public String getProxyUser();
    public String getProxyPassword();
}
