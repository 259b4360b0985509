/*
 * Holds a dictionary's repository path together with the source locale and target list taken from
 * its dictionary site config when the object is built.
 */
package com.dalverix.workflow.domain;

import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryTargetInfo;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class DictionaryInfo {

    private final String path;
    private final CqLocale sourceLocale;
    private List<DictionaryTargetInfo> targetLocales;

    /**
     * Only the path comes from the node and both locale values come from the config; a failure
     * reading the node's path throws RepositoryException out of the constructor.
     */
    public DictionaryInfo(Node dictionaryNode, DictionaryDalverixSiteConfig config) throws RepositoryException {
        this.path = dictionaryNode.getPath();
        this.sourceLocale = config.getSourceLocale();
        this.targetLocales = config.getTargetInfoList();
    }

    public String getPath() {
        return path;
    }

    public CqLocale getSourceLocale() {
        return sourceLocale;
    }

    public List<DictionaryTargetInfo> getTargetLocales() {
        return targetLocales;
    }
}
