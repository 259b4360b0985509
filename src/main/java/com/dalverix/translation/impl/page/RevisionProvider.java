/*
 * Supplies the page revision to translate; may throw WCMException.
 */
package com.dalverix.translation.impl.page;

import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;

public interface RevisionProvider {
    Revision getRevision() throws WCMException;
}
