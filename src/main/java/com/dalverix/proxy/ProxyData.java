/*
 * Immutable holder for a site configuration and a cookie array; the array reference is stored and
 * returned as given.
 */
package com.dalverix.proxy;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import org.apache.commons.httpclient.Cookie;

final class ProxyData {

    private final DalverixSiteConfig siteConfig;
    private final Cookie[] cookies;

    ProxyData(DalverixSiteConfig siteConfig, Cookie[] cookies) {
        this.siteConfig = siteConfig;
        this.cookies = cookies;
    }

    public DalverixSiteConfig getSiteConfig() {
        return siteConfig;
    }

    public Cookie[] getCookies() {
        return cookies;
    }
}
