/*
 * Serves the locales of all site configurations at once, not only the config for one page, and
 * reuses the parent's mapToLocale and dispatch. Because collectData here never calls getPagePath,
 * a request without a path still succeeds.
 */
package com.dalverix.translation.datasource;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;

/**
 * Servlet which provides all languages available in configurations
 */
@SlingServlet(
        methods = "GET",
        resourceTypes = "dalverix/classic/datasource/locales/all"
)
@SuppressWarnings("unused")
public class ConfiguredLocalesDataSourceProvider extends LanguagesDataSourceProvider {
    /**
     * Separate from the parent's private field of the same name. The bind and unbind methods below
     * override the parent's ones with the same signatures.
     */
    @Reference
    private DalverixSiteConfigService dalverixSiteConfigService;

    @Override
    public Collection<LanguageCopy> collectData(@Nonnull final SlingHttpServletRequest request)
            throws RepositoryException {
        // The set merges locales from every config and sorts them by name, then code. Only the same
        // locale in several configs collapses into one entry.
        final Set<LanguageCopy> locales = new TreeSet<LanguageCopy>(new LanguageCopyComparator());

        // A RepositoryException from any one config's locale lookup aborts the whole list, and
        // doGet turns it into a ServletException.
        for (DalverixSiteConfig config : dalverixSiteConfigService.findAll()) {
            locales.addAll(mapToLocale(config.getTargetInfoList()));
        }

        return locales;
    }

    protected void bindDalverixSiteConfigService(final DalverixSiteConfigService dalverixSiteConfigService) {
        this.dalverixSiteConfigService = dalverixSiteConfigService;
    }

    protected void unbindDalverixSiteConfigService(final DalverixSiteConfigService service) {
        // Clears only when the departing service is the bound one, so a late unbind of an old
        // instance cannot drop a newer binding.
        if (this.dalverixSiteConfigService == service) {
            this.dalverixSiteConfigService = null;
        }
    }
}
