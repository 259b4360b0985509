// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.projects;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.stub.RestApis;

public class ProjectsAPIFactory extends AbstractApiFactory<ProjectsAPI> {

    @Override
    protected ProjectsAPI create(String userId, String userSecret) {
        return new RestApis.Projects(userId, userSecret);
    }
}
