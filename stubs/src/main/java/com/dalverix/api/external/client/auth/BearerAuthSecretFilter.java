// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.external.client.auth;

import com.dalverix.api.external.client.HttpClientConfiguration;

/**
 * Carries the user id and secret that authenticate every API call.
 */
public class BearerAuthSecretFilter {

    private final String userId;
    private final String userSecret;

    public BearerAuthSecretFilter(String userId, String userSecret, String host, HttpClientConfiguration httpClientConfiguration) {
        this.userId = userId;
        this.userSecret = userSecret;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserSecret() {
        return userSecret;
    }
}
