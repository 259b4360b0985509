/*
 * Contract for loading one project, or absent, failing with DalverixException.
 */
package com.dalverix.connect.projects;

import com.google.common.base.Optional;
import com.dalverix.exception.DalverixException;

public interface ProjectApiClient {

    Optional<Project> loadProject() throws DalverixException;

}
