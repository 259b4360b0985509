// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.api.external.client;

import com.dalverix.api.external.client.auth.BearerAuthSecretFilter;

import java.util.List;

/**
 * Builds an API instance. The stand-in takes the credentials from the BearerAuthSecretFilter among
 * the filters; the instance works in process and checks them on every call.
 */
public abstract class AbstractApiFactory<T> {

    public T buildApi(List<?> filters, String baseUrl, HttpClientConfiguration httpClientConfiguration) {
        for (Object filter : filters) {
            if (filter instanceof BearerAuthSecretFilter) {
                BearerAuthSecretFilter auth = (BearerAuthSecretFilter) filter;
                return create(auth.getUserId(), auth.getUserSecret());
            }
        }
        // No credentials: every call of the instance is refused.
        return create(null, null);
    }

    protected abstract T create(String userId, String userSecret);
}
