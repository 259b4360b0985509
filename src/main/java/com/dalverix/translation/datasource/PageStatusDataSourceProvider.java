/*
 * Builds the translation status table for one page, with one row per target language of the site
 * configuration covering that page. collectData resolves the page path and finds the config. For
 * each base target info it builds a PageShortTrack from the CqLocale and from any submission for
 * that page and locale, then sorts the rows by language name. dispatch reads the item resource
 * type from the datasource child of the requested resource. It exposes every row as a resource of
 * that type through a data source stored on the request.
 */
package com.dalverix.translation.datasource;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.adobe.granite.ui.components.ds.ValueMapResource;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.services.DalverixDao;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.CqLocaleService;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
        resourceTypes = "dalverix/classic/datasource/page-status"
)
public class PageStatusDataSourceProvider extends BaseDataSourceProvider<PageShortTrack> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageStatusDataSourceProvider.class);

    @Reference
    private DalverixDao dalverixDao;

    @Reference
    private SubmissionDao submissionDao;

    @Reference
    private CqLocaleService cqLocaleService;

    @Reference
    private DalverixSiteConfigService dalverixSiteConfigService;

    @Override
    public List<PageShortTrack> collectData(@Nonnull final SlingHttpServletRequest request)
            throws RepositoryException {
        // No path means IllegalArgumentException, which doGet answers with 400.
        final String pagePath = getPagePath(request);
        final Session session = request.getResourceResolver().adaptTo(Session.class);
        final DalverixSiteConfig dalverixSiteConfig = dalverixSiteConfigService.findBySourcePath(session, pagePath);
        // A page outside every config gives an empty table, not an error.
        if (dalverixSiteConfig == null) {
            LOGGER.debug("Site config is not found for pagePath '{}'", pagePath);
            return Collections.emptyList();
        }

        // Uses the base target infos, and the transform runs eagerly here because toSortedList
        // copies into an immutable list. ObjectUtils.compare puts a null name first, so rows such
        // as those whose locale lookup failed sort to the top.
        return FluentIterable.from(dalverixSiteConfig.getBaseTargetInfoList())
                .transform(toPageStatus(dalverixSiteConfig, pagePath))
                .toSortedList(new Comparator<PageShortTrack>() {
                    @Override
                    public int compare(PageShortTrack o1, PageShortTrack o2) {
                        return ObjectUtils.compare(o1.getLanguageName(), o2.getLanguageName());
                    }
                });
    }

    @Override
    public void dispatch(Collection<PageShortTrack> data, SlingHttpServletRequest request,
                         SlingHttpServletResponse response) throws IOException {
        final ResourceResolver resolver = request.getResourceResolver();

        // The requested resource must have a child named datasource; without it adaptTo is called
        // on null and dispatch fails with NullPointerException.
        final Resource datasource = request.getResource().getChild("datasource");
        final ValueMap dsProperties = datasource.adaptTo(ValueMap.class);

        FluentIterable<Resource> resources = FluentIterable.from(data)
                .transform(toResource(resolver, dsProperties.get("itemResourceType", String.class)));
        request.setAttribute(DataSource.class.getName(), new SimpleDataSource(resources.iterator()));
    }

    private Function<PageShortTrack, Resource> toResource(final ResourceResolver resolver, final String itemResourceType) {
        return new Function<PageShortTrack, Resource>() {
            @Override
            public Resource apply(PageShortTrack pageShortTrack) {
                ValueMap vm = new ValueMapDecorator(new HashMap<String, Object>());
                // The locale key carries the language display name, while name carries the locale
                // code.
                vm.put("locale", pageShortTrack.getLanguageName());
                vm.put("state", pageShortTrack.getPageStatus());
                vm.put("progress", pageShortTrack.getProgress());
                vm.put("nodePath", pageShortTrack.getNodePath());
                vm.put("targetPath", pageShortTrack.getTargetPath());
                vm.put("name", pageShortTrack.getLocale());
                vm.put("showPreview", pageShortTrack.getPreviewTranslation());
                // Derived from the status: false only for not submitted and cancelled rows.
                vm.put("isSubmitted", pageShortTrack.isSubmitted());
                // Items get an empty path and the type taken from the datasource node.
                return new ValueMapResource(resolver, "", itemResourceType, vm);
            }
        };
    }

    private Function<TargetInfo, PageShortTrack> toPageStatus(final DalverixSiteConfig dalverixSiteConfig, final String path) {
        return new Function<TargetInfo, PageShortTrack>() {
            @Override
            public PageShortTrack apply(TargetInfo targetInfo) {
                // Starts with the defaults, so any field not set below keeps them: not submitted,
                // zero progress, empty node path, no preview.
                PageShortTrack pageShortTrack = new PageShortTrack();
                try {
                    CqLocale cqLocale = cqLocaleService.findByPath(targetInfo.getCqLocalePath());
                    // Submissions are matched by the page's source path and the locale code from
                    // the CqLocale.
                    Optional<Submission> optionalSubmission = submissionDao.findBySourcePathAndTargetLocale(path, cqLocale.getLocale());
                    pageShortTrack.setLanguageName(cqLocale.getFullLocaleName());
                    if (optionalSubmission.isPresent()) {
                        Submission submission = optionalSubmission.get();
                        // Called before progress, node path and state are read, so the row
                        // reflects whatever this call applies to the submission.
                        dalverixDao.refreshStatus(submission);
                        pageShortTrack.setProgress(submission.getProgress());
                        pageShortTrack.setNodePath(submission.getNodePath());
                        pageShortTrack.setPageStatus(getPageStatus(submission.getState()));
                        // The row's locale comes from the submission here, and from the CqLocale
                        // when no submission exists.
                        pageShortTrack.setLocale(submission.getTargetLocale());
                        // Preview is offered only for CONTENT configs whose submission has an
                        // applied value; every other case sets it false explicitly.
                        if (dalverixSiteConfig.getConfigType() == DalverixSiteConfigType.CONTENT &&
                                submission.getApplied().isPresent()) {
                            pageShortTrack.setPreviewTranslation(true);
                        } else {
                            pageShortTrack.setPreviewTranslation(false);
                        }
                    } else {
                        // With no submission, the row stays not submitted with zero progress.
                        pageShortTrack.setLocale(cqLocale.getLocale());
                    }
                    // Mapped last, so a target that cannot be mapped yet leaves only the target path unset.
                    pageShortTrack.setTargetPath(dalverixSiteConfig.mapToTargetPath(path, cqLocale.getLocale()));
                } catch (RepositoryException | DalverixConfigException ex) {
                    // Only these two exceptions are caught, and the row is still returned with the
                    // fields set before the failure. For example, a failed locale lookup leaves
                    // name, locale and target path null and the status not submitted.
                    LOGGER.error("Can't load cqLocale from repository for localePath {}", targetInfo.getCqLocalePath());
                }

                return pageShortTrack;
            }
        };
    }

    /**
     * PULLED becomes TRANSLATED, CANCELED and FAILED keep their meaning, and any other state
     * counts as in progress. A null state makes the switch throw NullPointerException.
     */
    private PageShortTrack.Status getPageStatus(Submission.State state) {
        switch (state) {
            case PULLED:
                return PageShortTrack.Status.TRANSLATED;
            case CANCELED:
                return PageShortTrack.Status.CANCELED;
            case FAILED:
                return PageShortTrack.Status.FAILED;
            default:
                return PageShortTrack.Status.IN_PROGRESS;
        }
    }

    protected void bindDalverixDao(DalverixDao dalverixDao) {
        this.dalverixDao = dalverixDao;
    }

    /**
     * Each unbind clears its field only if the departing service is the bound one, so a replaced
     * service's unbind keeps the newer binding.
     */
    protected void unbindDalverixDao(DalverixDao dao) {
        if (dalverixDao == dao) {
            dalverixDao = null;
        }
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao dao) {
        if (submissionDao == dao) {
            submissionDao = null;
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

    protected void bindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
        this.dalverixSiteConfigService = dalverixSiteConfigService;
    }

    protected void unbindDalverixSiteConfigService(DalverixSiteConfigService service) {
        if (dalverixSiteConfigService == service) {
            dalverixSiteConfigService = null;
        }
    }
}
