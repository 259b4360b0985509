// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.api.client.authentication;

/**
 * HTTP settings of the authenticator; the stand-in keeps the proxy but never connects.
 */
public class HttpClientSettings {

    private Proxy proxy;

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public static class Proxy {

        private final String host;
        private final Integer port;
        private final String user;
        private final String password;

        private Proxy(String host, Integer port, String user, String password) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }

        public static Proxy withAuthentication(String host, Integer port, String user, String password) {
            return new Proxy(host, port, user, password);
        }

        public static Proxy anonymous(String host, Integer port) {
            return new Proxy(host, port, null, null);
        }
    }
}
