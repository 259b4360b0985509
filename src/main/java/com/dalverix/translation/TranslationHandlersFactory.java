/*
 * Returns the TranslationHandler for a submitted node under a given site configuration; repository
 * errors propagate.
 */
package com.dalverix.translation;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public interface TranslationHandlersFactory {

    TranslationHandler getHandlerFor(Node submittedNode, DalverixSiteConfig config) throws RepositoryException;
}
