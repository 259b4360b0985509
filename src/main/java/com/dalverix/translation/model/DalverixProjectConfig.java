package com.dalverix.translation.model;

/**
 * Configuration with all necessary info to call dalverix api
 */
public interface DalverixProjectConfig {
    /**
     * DalverixSiteConfig backs these with its general* stored properties, which read null when
     * unset.
     */
    String getProjectId();

    String getUserId();

    String getUserSecret();
}
