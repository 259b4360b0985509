/*
 * Contract for creating a language copy of one source page at a target path, or synchronizing an
 * existing target.
 */
package com.dalverix.content;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;

import org.apache.sling.api.resource.Resource;

public interface PageCopyHandler {

    Page createLanguageCopy(String targetPagePath, String revisionPath) throws WCMException;

    void synchronizeLanguageCopy(Resource targetResource, String revisionPath) throws WCMException;
}
