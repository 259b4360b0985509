/*
 * Holds a project's id, name and target locale codes, all set through setters. Only the locale
 * codes can be read back, and they are returned as the stored set, which is null until set.
 */
package com.dalverix.connect.projects;

import java.util.Set;

/**
 * A project as the Projects API reports it.
 */
public class Project {
    private String id;
    private String name;
    private Set<String> targetLocaleCodes;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getTargetLocaleCodes() {
        return targetLocaleCodes;
    }

    public void setTargetLocaleCodes(Set<String> targetLocaleCodes) {
        this.targetLocaleCodes = targetLocaleCodes;
    }
}
