package com.dalverix.content;

import org.apache.sling.api.resource.Resource;

public interface LanguageCopyProcessor {

    /**
     * Works on a resource, given the path of its source language.
     */
    void process(Resource resource, String sourceLanguagePath);

    int getRanking();
}
