/*
 * Target info for content configs that reads and writes the target path under TARGET_PATH in its
 * inherited content, which ContentDalverixSiteConfig uses when mapping paths.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class ContentTargetInfo extends TargetInfo {
    public ContentTargetInfo(Node contentNode) throws RepositoryException {
        super(contentNode);
    }

    @Override
    public String getTargetPath() {
        return content.get(TARGET_PATH);
    }

    public void setTargetPath(String targetPath) throws RepositoryException {
        content.put(TARGET_PATH, targetPath);
    }
}
