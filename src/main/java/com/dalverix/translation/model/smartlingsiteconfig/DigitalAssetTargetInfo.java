/*
 * Target info for asset configs exposing a settable target path under TARGET_PATH; an empty value
 * makes the asset config append the locale to the file name instead.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class DigitalAssetTargetInfo extends TargetInfo {
    public DigitalAssetTargetInfo(Node contentNode) throws RepositoryException {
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
