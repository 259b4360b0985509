/*
 * Contract for finding which target sibling should follow a copied page.
 */
package com.dalverix.content;

import com.day.cq.wcm.api.Page;

public interface OrderResolver {
    String getNextPageName(Page sourcePage, Page targetPage);
}
