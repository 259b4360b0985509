/*
 * Always creates a new revision of the source page through the resolver's PageManager, labelled
 * with the given label and with no comment, and returns it.
 */
package com.dalverix.translation.impl.page;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CreateNewRevisionProvider implements RevisionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateNewRevisionProvider.class);
    private final Resource sourceResource;
    private final String label;

    CreateNewRevisionProvider(Resource sourceResource, String label) {
        this.sourceResource = sourceResource;
        this.label = label;
    }

    @Override
    public Revision getRevision() throws WCMException {
        final PageManager pageManager = sourceResource
                .getResourceResolver().adaptTo(PageManager.class);
        // The resource must adapt to a Page, and its resolver to a PageManager, for the revision
        // to be created.
        final Page page = sourceResource.adaptTo(Page.class);
        LOGGER.info("Creating a new revision for {}", sourceResource.getPath());
        return pageManager.createRevision(page, label, null);
    }
}
