// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.external.client;

/**
 * Proxy settings of the HTTP client. The stand-in makes no HTTP call, so they are only kept.
 */
public class HttpClientConfiguration {

    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
