/*
 * Decorator that lets the wrapped handler create or synchronize the target first, and then ends
 * the target's live relationship. The language copy therefore no longer inherits from a live copy
 * source. The relationship manager comes from the source resource's resolver at construction.
 */
package com.dalverix.content;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Language copy handler for live pages, vs. regular pages.
 */
class LiveCopyHandler implements PageCopyHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveCopyHandler.class);

    private final Resource sourceResource;

    private final LiveRelationshipManager liveRelationshipManager;

    private final PageCopyHandler pageCopyHandler;

    LiveCopyHandler(Resource sourceResource, PageCopyHandler pageCopyHandler) {
        this.sourceResource = sourceResource;
        this.liveRelationshipManager = sourceResource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
        this.pageCopyHandler = pageCopyHandler;
    }

    @Override
    public Page createLanguageCopy(String targetPagePath, String revisionPath) throws WCMException {
        Page targetPage = pageCopyHandler.createLanguageCopy(targetPagePath, revisionPath);
        LOGGER.debug("Source page path=\"{}\" is a live copy. Detaching new language copy...",
                sourceResource.getPath());
        // This must run after delegation, because the target page exists only once the wrapped
        // handler has returned it. The page is adapted to a Resource because endRelationship takes
        // resources.
        liveRelationshipManager.endRelationship(targetPage.adaptTo(Resource.class), true);
        return targetPage;
    }

    @Override
    public void synchronizeLanguageCopy(Resource targetResource, String revisionPath) throws WCMException {
        pageCopyHandler.synchronizeLanguageCopy(targetResource, revisionPath);
        LOGGER.debug("Source page path=\"{}\" is a live copy. Making sure path=\"{}\" is detached",
                sourceResource.getPath(), targetResource.getPath());
        // The relationship is ended on every synchronization as well as on creation, so an
        // existing target is detached each time it is refreshed.
        liveRelationshipManager.endRelationship(targetResource, true);
    }
}
