// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.api.client.authentication;

/**
 * Holds the API user credentials. The stand-in fetches no token: the gateway stand-in compares the
 * credentials with the project file instead.
 */
public class Authenticator {

    private final String userId;
    private final String userSecret;

    public Authenticator(String userId, String userSecret, String host, HttpClientSettings httpClientSettings) {
        this.userId = userId;
        this.userSecret = userSecret;
    }

    /** Read by the gateway stand-in. */
    public String getUserId() {
        return userId;
    }

    /** Read by the gateway stand-in. */
    public String getUserSecret() {
        return userSecret;
    }
}
