/*
 * Target info for tag configs; it adds nothing to the property loading that TargetInfo already
 * does.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class TagTargetInfo extends TargetInfo {

    public TagTargetInfo(Node contentNode) throws RepositoryException {
        super(contentNode);
    }

}
