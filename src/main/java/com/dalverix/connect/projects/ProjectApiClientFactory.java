/*
 * Contract for building a project client from one project configuration.
 */
package com.dalverix.connect.projects;

import com.dalverix.translation.model.DalverixProjectConfig;

public interface ProjectApiClientFactory {

    ProjectApiClient createClient(DalverixProjectConfig config);

}
