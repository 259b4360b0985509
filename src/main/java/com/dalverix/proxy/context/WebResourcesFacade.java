/*
 * Entry point for fetching a project's submitted page or a single resource with the project's
 * stored credentials. A failure of any kind surfaces as ResourceLoadingException.
 */
package com.dalverix.proxy.context;

public interface WebResourcesFacade {

    ResourceStream loadSubmittedPage(String projectId,
                                     String userId,
                                     String userSecret,
                                     String fileUri) throws ResourceLoadingException;

    ResourceStream loadResource(String projectId,
                                String userId,
                                String userSecret,
                                String resourceUrl)
            throws ResourceLoadingException;

    /**
     * In the implementation this affects only page loads made after the call, not resource loads.
     */
    void setOverrideContext(boolean overrideContext);
}
