// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.jobs.facade.sdk;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.stub.RestApis;

public class JobFacadeApiFactory extends AbstractApiFactory<JobFacadeApi> {

    @Override
    protected JobFacadeApi create(String userId, String userSecret) {
        return new RestApis.Batches(userId, userSecret);
    }
}
