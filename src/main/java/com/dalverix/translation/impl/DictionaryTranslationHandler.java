/*
 * Handles dictionary configs by treating the dictionary node as one unit. Submission is delegated
 * to the injected DictionaryManager, which receives the session, the target CQ locale codes, the
 * dictionary path and the source locale in a single call.
 */
package com.dalverix.translation.impl;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.exception.DalverixRepositoryException;
import com.dalverix.translation.TranslationHandler;
import com.dalverix.translation.TranslationSettings;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.workflow.manager.DictionaryManager;

import java.util.Collection;
import java.util.Collections;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(DictionaryTranslationHandler.class)
public class DictionaryTranslationHandler implements TranslationHandler {
    @Reference
    private DictionaryManager dictionaryManager;

    @Override
    public Collection<Node> extractNodes(Node rootNode, Collection<String> excluded) {
        // Child nodes are not walked and the excluded paths are ignored, so the dictionary root is
        // the only node returned.
        return Collections.singletonList(rootNode);
    }

    /**
     * Hands the whole dictionary to DictionaryManager for all target CQ locales in one call.
     * Repository errors are wrapped in DalverixRepositoryException with their cause.
     */
    @Override
    public Collection<Submission> copyAndSave(Node source, DalverixSiteConfig siteConfig, TranslationSettings translationSettings) throws DalverixException {
        try {
            // The submissions come straight from DictionaryManager. This handler copies nothing to
            // target paths itself, unlike the asset and plain node handlers.
            return dictionaryManager.submitDictionary(source.getSession(), translationSettings.getTargetCqLocaleCodes(), source.getPath(), siteConfig.getSourceLocale().getLocale());
        } catch (RepositoryException e) {
            throw new DalverixRepositoryException(e);
        }
    }

    /**
     * Called by OSGi when the DictionaryManager reference is bound. The unbind below clears the
     * field only if the same instance is still bound.
     */
    protected void bindDictionaryManager(DictionaryManager dictionaryManager) {
        this.dictionaryManager = dictionaryManager;
    }

    protected void unbindDictionaryManager(DictionaryManager dictionaryManager) {
        if (this.dictionaryManager == dictionaryManager) {
            this.dictionaryManager = null;
        }
    }
}
