/*
 * Wraps another copy handler and decides for each target path whether the target is already tied
 * to this source by a live relationship. When it is, creation returns the page that already exists
 * at the target path, and synchronization only logs and leaves the content alone. Otherwise both
 * calls go to the wrapped handler unchanged. The check uses the LiveRelationshipManager and the
 * Page taken from the source resource at construction, so both are fixed for the handler's
 * lifetime.
 */
package com.dalverix.content;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import javax.jcr.RangeIterator;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Language copy handler for blueprint source pages. Targets without a live relationship
 * are handled by the fallback handler.
 */
class BlueprintCopyHandler implements PageCopyHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueprintCopyHandler.class);

    private final Resource sourceResource;

    private final LiveRelationshipManager liveRelationshipManager;

    private final PageCopyHandler fallbackCopyHandler;

    private final Page sourcePage;

    BlueprintCopyHandler(Resource sourceResource, PageCopyHandler fallbackCopyHandler) {
        this.sourceResource = sourceResource;
        // sourcePage is used later only in createLanguageCopy, for its page manager and path.
        this.sourcePage = sourceResource.adaptTo(Page.class);
        this.liveRelationshipManager = sourceResource.getResourceResolver().adaptTo(LiveRelationshipManager.class);
        this.fallbackCopyHandler = fallbackCopyHandler;
    }

    @Override
    public Page createLanguageCopy(String targetPagePath, String revisionPath) throws WCMException {
        Optional<Object> relationship = getRelationship(targetPagePath);
        Page targetPage;
        if (relationship.isPresent()) {
            // No copy is made on this branch; the existing target page is looked up and returned
            // as it is.
            targetPage = sourcePage.getPageManager().getPage(targetPagePath);
            LOGGER.debug("Process live copy page: '{}' <- '{}'.", sourcePage.getPath(), targetPagePath);
        } else {
            LOGGER.debug("No live relationship found: '{}' <- '{}'. Page will be processed as language copy.",
                         sourcePage.getPath(), targetPagePath);
            targetPage = fallbackCopyHandler.createLanguageCopy(targetPagePath, revisionPath);
        }

        return targetPage;
    }

    @Override
    public void synchronizeLanguageCopy(Resource targetResource, String revisionPath) throws WCMException {
        Optional<Object> relationship = getRelationship(targetResource.getPath());
        if (relationship.isPresent()) {
            // A live copy target is not changed here; only a debug line is written.
            LOGGER.debug("Process live copy page: '{}' <- '{}'. Synchronization not supported.",
                         sourceResource.getPath(), targetResource.getPath());
        } else {
            LOGGER.debug("No live relationship found: '{}' <- '{}'. Performing a plain copy",
                         sourceResource.getPath(), targetResource.getPath());
            fallbackCopyHandler.synchronizeLanguageCopy(targetResource, revisionPath);
        }
    }

    /**
     * Only presence matters: the first relationship found is returned and the rest of the iterator
     * is ignored. The third argument is passed as null. The same lookup serves both creation and
     * synchronization, keyed by the target path.
     */
    private Optional<Object> getRelationship(String targetPagePath) throws WCMException {
        RangeIterator liveRelationships =
            liveRelationshipManager.getLiveRelationships(sourceResource, targetPagePath, null);
        if (liveRelationships.hasNext()) {
            return Optional.of(liveRelationships.next());
        } else {
            return Optional.absent();
        }
    }

    /**
     * Lets tests check which handler this one wraps.
     */
    @VisibleForTesting
    PageCopyHandler getFallbackCopyHandler() {
        return fallbackCopyHandler;
    }
}
