/*
 * Creates download flows on a resolver: a default one and a tag one.
 */
package com.dalverix.services;

import org.apache.sling.api.resource.ResourceResolver;

public interface DownloadFlowBuilder {

    DownloadFlow create(ResourceResolver resourceResolver);
    DownloadFlow createTagDownloadFlow(ResourceResolver resourceResolver);

}
