/*
 * Picks the TranslationHandler for a source node from the site config's type. The four handlers
 * are injected as OSGi references through the bind and unbind methods, and every call returns one
 * of these shared instances rather than a new one. Content configs are split again, depending on
 * whether the node is a page with a content child. Dictionary configs go to the dictionary
 * handler, digital asset and media file configs both go to the asset handler, and any other type
 * falls back to the plain node handler.
 */
package com.dalverix.translation.impl;

import com.dalverix.translation.TranslationHandler;
import com.dalverix.translation.TranslationHandlersFactory;
import com.dalverix.translation.impl.page.PageTranslationHandler;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Service
@Component
public class DefaultTranslationHandlersFactory implements TranslationHandlersFactory {
    @Reference
    private PlainNodeTranslationHandler plainNodeTranslationHandler;
    @Reference
    private PageTranslationHandler pageTranslationHandler;
    @Reference
    private DictionaryTranslationHandler dictionaryTranslationHandler;
    @Reference
    private DigitalAssetHandler digitalAssetHandler;

    @Override
    public TranslationHandler getHandlerFor(Node source, DalverixSiteConfig siteConfig) throws RepositoryException {
        // Switching on a null enum throws NullPointerException, so the config must have a type
        // set.
        switch (siteConfig.getConfigType()) {
            case CONTENT: {
                // A page goes to the page handler, any other node (a component, a plain node) to
                // the plain node handler.
                if (isCQPage(source)) {
                    return pageTranslationHandler;
                } else {
                    return plainNodeTranslationHandler;
                }
            }
            case DICTIONARY:
                return dictionaryTranslationHandler;
            case DIGITAL_ASSET:
                return digitalAssetHandler;
            // Media files share the asset handler, which decides from the file extension whether
            // to add a media file submission.
            case MEDIA_FILE:
                return digitalAssetHandler;
            // Any config type not listed above is handled as a plain node.
            default:
                return plainNodeTranslationHandler;
        }
    }

    /**
     * isNodeType also matches subtypes of cq:Page. A cq:Page without a jcr:content child fails
     * this test and goes to the plain node handler.
     */
    private boolean isCQPage(Node source) throws RepositoryException {
        return source.getPrimaryNodeType().isNodeType("cq:Page") && source.hasNode("jcr:content");
    }

    protected void bindPlainNodeTranslationHandler(PlainNodeTranslationHandler plainNodeTranslationHandler) {
        this.plainNodeTranslationHandler = plainNodeTranslationHandler;
    }

    /**
     * Clears the field only when the departing service is the bound one. An unbind of an old
     * instance that arrives after a new one was bound therefore leaves the new one in place. The
     * other unbind methods follow the same rule.
     */
    protected void unbindPlainNodeTranslationHandler(PlainNodeTranslationHandler plainNodeTranslationHandler) {
        if (this.plainNodeTranslationHandler == plainNodeTranslationHandler) {
            this.plainNodeTranslationHandler = null;
        }
    }

    protected void bindPageTranslationHandler(PageTranslationHandler pageTranslationHandler) {
        this.pageTranslationHandler = pageTranslationHandler;
    }

    protected void unbindPageTranslationHandler(PageTranslationHandler pageTranslationHandler) {
        if (this.pageTranslationHandler == pageTranslationHandler) {
            this.pageTranslationHandler = null;
        }
    }

    protected void bindDictionaryTranslationHandler(DictionaryTranslationHandler dictionaryTranslationHandler) {
        this.dictionaryTranslationHandler = dictionaryTranslationHandler;
    }

    protected void unbindDictionaryTranslationHandler(DictionaryTranslationHandler dictionaryTranslationHandler) {
        if (this.dictionaryTranslationHandler == dictionaryTranslationHandler) {
            this.dictionaryTranslationHandler = null;
        }
    }

    protected void bindDigitalAssetHandler(DigitalAssetHandler digitalAssetHandler) {
        this.digitalAssetHandler = digitalAssetHandler;
    }

    protected void unbindDigitalAssetHandler(DigitalAssetHandler digitalAssetHandler) {
        if (this.digitalAssetHandler == digitalAssetHandler) {
            this.digitalAssetHandler = null;
        }
    }
}
