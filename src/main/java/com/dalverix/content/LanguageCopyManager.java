/*
 * Contract for creating, synchronizing and processing language copies of a page through a given
 * resolver, and for storing translated property values. Each method names the source page and the
 * target language page by path. storeTranslatedProperties reports its outcome as a boolean and may
 * fail with a repository error.
 */
package com.dalverix.content;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.services.TranslatedProperty;

import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ResourceResolver;

public interface LanguageCopyManager {

    void createLanguageCopy(ResourceResolver resolver, String sourcePagePath, String targetLanguagePagePath, String
            targetLocale, String revisionPath)
            throws WCMException;

    void synchronizeLanguageCopy(ResourceResolver resourceResolver, String sourcePagePath, String
            targetLanguagePagePath, String revisionPath)
            throws WCMException;

    void processLanguageCopy(ResourceResolver resolver, String sourcePagePath, String targetLanguagePagePath,
                             String targetLocale) throws WCMException;

    boolean storeTranslatedProperties(ResourceResolver resolver, Iterable<TranslatedProperty> translatedProperties)
            throws RepositoryException;
}
