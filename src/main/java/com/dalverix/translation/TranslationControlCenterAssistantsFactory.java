/*
 * Chooses the grid assistant for a Control Center request. It looks up the site configuration that
 * covers the path of the request's resource and returns the page assistant for CONTENT
 * configurations or the dictionary assistant for DICTIONARY ones. Otherwise it returns null, so
 * callers must handle a missing assistant. The config service and both assistants are OSGi
 * references set through the bind and unbind pairs.
 */
package com.dalverix.translation;

import com.dalverix.translation.impl.TCCDictionaryAssistant;
import com.dalverix.translation.impl.TCCPageAssistant;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;

@Component()
@Service(TranslationControlCenterAssistantsFactory.class)
public class TranslationControlCenterAssistantsFactory {

    @Reference
    private DalverixSiteConfigService siteConfigService;

    @Reference
    private TCCPageAssistant pageAssistant;

    @Reference
    private TCCDictionaryAssistant dictionaryAssistant;

    public TranslationControlCenterAssistant getAssistant(SlingHttpServletRequest request) throws RepositoryException {
        final DalverixSiteConfig config =
                siteConfigService.findBySourcePath(request.getResource().getPath());

        // A path with no site configuration gives null rather than an exception.
        if (config == null) {
            return null;
        }

        if (config.getConfigType().equals(DalverixSiteConfigType.CONTENT)) {
            return pageAssistant;
        } else if (config.getConfigType().equals(DalverixSiteConfigType.DICTIONARY)) {
            return dictionaryAssistant;
        }

        // A configuration of any other type also yields null, the same result as a missing
        // configuration.
        return null;
    }

    protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    /**
     * Clears the field only if the departing instance is the one held, so a replacement that is
     * already bound is not lost.
     */
    protected void unbindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        if (this.siteConfigService == siteConfigService) {
            this.siteConfigService = null;
        }
    }

    protected void bindPageAssistant(TCCPageAssistant pageAssistant) {
        this.pageAssistant = pageAssistant;
    }

    protected void unbindPageAssistant(TCCPageAssistant pageAssistant) {
        if (this.pageAssistant == pageAssistant) {
            this.pageAssistant = null;
        }
    }

    protected void bindDictionaryAssistant(TCCDictionaryAssistant dictionaryAssistant) {
        this.dictionaryAssistant = dictionaryAssistant;
    }

    protected void unbindDictionaryAssistant(TCCDictionaryAssistant dictionaryAssistant) {
        if (this.dictionaryAssistant == dictionaryAssistant) {
            this.dictionaryAssistant = null;
        }
    }
}
