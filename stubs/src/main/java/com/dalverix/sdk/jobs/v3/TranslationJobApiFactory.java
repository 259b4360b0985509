// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.jobs.v3;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.stub.RestApis;

public class TranslationJobApiFactory extends AbstractApiFactory<TranslationJobApi> {

    @Override
    protected TranslationJobApi create(String userId, String userSecret) {
        return new RestApis.Jobs(userId, userSecret);
    }
}
