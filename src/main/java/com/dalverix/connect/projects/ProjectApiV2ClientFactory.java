/*
 * OSGi component that turns a project configuration into a ProjectApiV2Client. The injected
 * ApiInstanceBuilder builds a ProjectsAPI from the factory held here and the configuration. The
 * configured project ID is then bound to the new client. The builder arrives through SCR bind and
 * unbind calls, so createClient needs it bound first.
 */
package com.dalverix.connect.projects;

import com.dalverix.connect.ApiInstanceBuilder;
import com.dalverix.sdk.projects.ProjectsAPI;
import com.dalverix.sdk.projects.ProjectsAPIFactory;
import com.dalverix.translation.model.DalverixProjectConfig;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class ProjectApiV2ClientFactory implements ProjectApiClientFactory {

    private final ProjectsAPIFactory apiFactory = new ProjectsAPIFactory();

    @Reference
    private ApiInstanceBuilder apiInstanceBuilder;

    @Override
    public ProjectApiClient createClient(DalverixProjectConfig config) {
        ProjectsAPI projectsApi = apiInstanceBuilder.buildClient(apiFactory, config);
        return new ProjectApiV2Client(projectsApi, config.getProjectId());
    }

    protected void bindApiInstanceBuilder(ApiInstanceBuilder apiInstanceBuilder) {
        this.apiInstanceBuilder = apiInstanceBuilder;
    }

    /**
     * The field is cleared only when the departing builder is the one currently held, so a late
     * unbind of an older instance keeps a newer binding.
     */
    protected void unbindApiInstanceBuilder(ApiInstanceBuilder instanceBuilder) {
        if (apiInstanceBuilder == instanceBuilder) {
            apiInstanceBuilder = null;
        }
    }
}
