/*
 * Site configuration for content pages: target entries are built as ContentTargetInfo, and a
 * content path maps to its target by swapping the configured source path for the entry's
 * configured target path.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentDalverixSiteConfig extends DalverixSiteConfig {
    private static final Logger LOG = LoggerFactory.getLogger(ContentDalverixSiteConfig.class);

    public ContentDalverixSiteConfig(Node contentNode) throws RepositoryException {
        super(contentNode);
    }

    @Override
    public List<ContentTargetInfo> getTargetInfoList() {
        List<ContentTargetInfo> list = new ArrayList<ContentTargetInfo>();
        for (TargetInfo targetInfo : super.getBaseTargetInfoList()) {
            // The cast holds because the base list is filled only through getTargetInfo below,
            // which builds ContentTargetInfo.
            list.add((ContentTargetInfo) targetInfo);
        }
        return list;
    }

    @Override
    String mapToTargetPath(final TargetInfo targetInfo, final String contentPath) {
        String targetPath = targetInfo.getTargetPath();
        LOG.trace("Using configured target path: {}.", targetPath);
        // String.replace swaps every occurrence, so "/content/en/page" with source "/content/en"
        // and target "/content/de" gives "/content/de/page".
        return contentPath.replace(getSourcePath(), targetPath);
    }

    @Override
    protected ContentTargetInfo getTargetInfo(Node node) throws RepositoryException {
        return new ContentTargetInfo(node);
    }
}
