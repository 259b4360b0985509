package com.dalverix.content;

import org.apache.sling.api.resource.Resource;

public interface LanguageCopyProcessor {

    /**
     * Works on a target resource, given its target language.
     */
    void process(Resource targetResource, String targetLanguage);

    int getRanking();
}
