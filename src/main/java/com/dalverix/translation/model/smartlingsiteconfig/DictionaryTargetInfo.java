/*
 * Target info for dictionary configs, adding nothing to the base TargetInfo behaviour.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class DictionaryTargetInfo extends TargetInfo {
    public DictionaryTargetInfo(Node contentNode) throws RepositoryException {
        super(contentNode);
    }
}
