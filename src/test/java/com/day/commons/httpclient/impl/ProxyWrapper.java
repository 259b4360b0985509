// Stand-in for AEM's Day Commons HTTP Client wrapper, which AEM's commons-httpclient (in the uber-jar) calls:
// AEM's default, no proxy configured.
package com.day.commons.httpclient.impl;

import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.ProxyHost;

public final class ProxyWrapper {

    private ProxyWrapper() {
    }

    /** No proxy credentials are configured. */
    public static void setProxyCredentials(HttpState state) {
    }

    /** No proxy is configured for any host. */
    public static ProxyHost getProxy(String host) {
        return null;
    }
}
