/*
 * Fixed proxy settings for tests that note each credential getter call in the public read list.
 * This lets a test tell whether the code under test asked for the proxy user or password. Only
 * requireProxyAuthentication varies, and it is set at construction.
 */
package com.dalverix.configuration.network;

import java.util.ArrayList;
import java.util.List;

/** Proxy settings for the tests that records which credentials were read. */
public class RecordingNetworkSettings implements NetworkSettings {

    /**
     * Grows by one name per getter call, in call order and with repeats kept; public so tests can
     * compare it directly.
     */
    public final List<String> read = new ArrayList<String>();
    private final boolean authenticationRequired;

    public RecordingNetworkSettings(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }

    public boolean isProxyEnabled() {
        return true;
    }

    public String getProxyHost() {
        return "proxy.local";
    }

    public Integer getProxyPort() {
        return 3128;
    }

    public boolean requireProxyAuthentication() {
        return authenticationRequired;
    }

    public String getProxyUser() {
        read.add("user");
        return "u";
    }

    public String getProxyPassword() {
        read.add("password");
        return "p";
    }
}
