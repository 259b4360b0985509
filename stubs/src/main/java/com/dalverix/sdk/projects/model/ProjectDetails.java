// Stand-in for the Dalverix vendor SDK, written from the project's calls (no network).
package com.dalverix.sdk.projects.model;

import java.util.List;

public class ProjectDetails {

    private final String projectId;
    private final String projectName;
    private final List<LocaleDetailsPTO> targetLocales;

    public ProjectDetails(String projectId, String projectName, List<LocaleDetailsPTO> targetLocales) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.targetLocales = targetLocales;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public List<LocaleDetailsPTO> getTargetLocales() {
        return targetLocales;
    }
}
