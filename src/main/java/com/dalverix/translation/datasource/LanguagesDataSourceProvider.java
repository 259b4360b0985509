/*
 * Fills a Granite UI select with the target languages of the site configuration that covers the
 * requested page. collectData resolves the page path and looks up the config through the request's
 * JCR session. It turns each target info into a LanguageCopy via CqLocaleService and sorts the
 * result by name, then code. dispatch wraps each entry in a resource with value and text
 * properties and stores the resulting data source on the request. The subclass for all configured
 * locales shares mapToLocale and dispatch and replaces only collectData.
 */
package com.dalverix.translation.datasource;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.adobe.granite.ui.components.ds.ValueMapResource;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.CqLocaleService;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceMetadata;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        resourceTypes = "dalverix/classic/datasource/locales"
)
public class LanguagesDataSourceProvider extends BaseDataSourceProvider<LanguageCopy> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanguagesDataSourceProvider.class);

    @Reference
    private DalverixSiteConfigService dalverixSiteConfigService;

    @Reference
    private CqLocaleService cqLocaleService;

    @Override
    public Collection<LanguageCopy> collectData(@Nonnull final SlingHttpServletRequest request)
            throws RepositoryException {
        // Throws IllegalArgumentException when no path can be found, which doGet answers with 400.
        final String pagePath = getPagePath(request);
        final Session session = request.getResourceResolver().adaptTo(Session.class);
        final DalverixSiteConfig dalverixSiteConfig = dalverixSiteConfigService.findBySourcePath(session, pagePath);

        final List<LanguageCopy> locales;
        if (dalverixSiteConfig != null) {
            LOGGER.debug("Found site config {}", dalverixSiteConfig);
            locales = mapToLocale(dalverixSiteConfig.getTargetInfoList());
            // mapToLocale returns a mutable ArrayList, so it can be sorted in place; duplicate
            // locales are kept here.
            Collections.sort(locales, new LanguageCopyComparator());
        } else {
            LOGGER.debug("Site config is not found for path '{}'", pagePath);
            // An unknown page yields an empty select rather than an error.
            locales = Collections.emptyList();
        }
        return locales;
    }

    @Override
    public void dispatch(Collection<LanguageCopy> data, SlingHttpServletRequest request,
                         SlingHttpServletResponse response) throws IOException {
        // transform is lazy, so each resource is built only when the data source iterator reaches
        // it.
        FluentIterable<Resource> resources = FluentIterable.from(data)
                .transform(toResource(request.getResourceResolver()));
        // Granite UI components read their items from the request attribute named after the
        // DataSource class.
        request.setAttribute(DataSource.class.getName(), new SimpleDataSource(resources.iterator()));
    }

    private static Function<LanguageCopy, Resource> toResource(final ResourceResolver resolver) {
        return new Function<LanguageCopy, Resource>() {
            @Override
            public Resource apply(LanguageCopy languageCopy) {
                ValueMap vm = new ValueMapDecorator(new HashMap<String, Object>());
                // Each option gets the locale code as value and the language name as text.
                vm.put("value", languageCopy.getCode());
                vm.put("text", languageCopy.getName());
                return new ValueMapResource(resolver, new ResourceMetadata(), "nt:unstructured", vm);
            }
        };
    }

    /**
     * Looks up the CqLocale for each target info's locale path, in list order, and builds a
     * LanguageCopy from its locale code and full name. A RepositoryException from any lookup ends
     * the whole call.
     */
    protected List<LanguageCopy> mapToLocale(List<? extends TargetInfo> contentTargetInfos) throws RepositoryException {
        List<LanguageCopy> result = new ArrayList<LanguageCopy>(contentTargetInfos.size());
        for (TargetInfo contentTargetInfo : contentTargetInfos) {
            CqLocale cqLocale = cqLocaleService.findByPath(contentTargetInfo.getCqLocalePath());
            LanguageCopy languageCopy = new LanguageCopy(cqLocale.getLocale(), cqLocale.getFullLocaleName());
            result.add(languageCopy);
        }
        return result;
    }

    protected void bindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
        this.dalverixSiteConfigService = dalverixSiteConfigService;
    }

    /**
     * Only the currently bound instance is cleared, so unbinding a replaced service keeps the new
     * one.
     */
    protected void unbindDalverixSiteConfigService(DalverixSiteConfigService service) {
        if (dalverixSiteConfigService == service) {
            dalverixSiteConfigService = null;
        }
    }

    protected void bindCqLocaleService(CqLocaleService cqLocaleService) {
        this.cqLocaleService = cqLocaleService;
    }

    protected void unbindCqLocaleService(CqLocaleService service) {
        if (cqLocaleService == service) {
            cqLocaleService = null;
        }
    }
}
