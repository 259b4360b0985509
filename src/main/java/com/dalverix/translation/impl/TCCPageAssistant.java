/*
 * Supplies the page variant of the grid rows. Each row stands for a direct child of the requested
 * resource that is a page, with the site config looked up from that child's own path. Source
 * columns come from the page's name, title and modification and replication data. Target columns
 * come from the page at the mapped target path when it exists.
 */
package com.dalverix.translation.impl;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(TCCPageAssistant.class)
public class TCCPageAssistant extends TCCAbstractAssistant {
    /**
     * Instance logger named after the runtime class.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Override
    protected DalverixSiteConfig getConfig(
            final SlingHttpServletRequest request, final Resource child)
            throws RepositoryException {
        final Session session = request.getResourceResolver()
                .adaptTo(Session.class);
        // Unlike the dictionary variant, each child gets the config that matches its own path, so
        // siblings can fall under different configs.
        return siteConfigService.findBySourcePath(session, child.getPath());
    }

    @Override
    protected boolean stopProcess(final Resource child) {
        // Children that do not adapt to Page get no row.
        return child.adaptTo(Page.class) == null;
    }

    @Override
    protected Iterator<Resource> getResourceIterator(
            final SlingHttpServletRequest request) {
        // Only direct children are listed; pages deeper in the tree are not visited.
        return request.getResource().listChildren();
    }

    @Override
    protected void addContent(final Resource child,
            final Map<String, String> row) {
        // Never null here, because getGridContent calls stopProcess before addContent and skips
        // non-pages.
        final Page page = child.adaptTo(Page.class);
        row.put("name", page.getName());
        row.put("sourcePath", page.getPath());
        row.put("title", page.getTitle());

        // getLastModified is a Calendar and may be null; it is converted to a Date only when
        // present.
        row.put("lastModified", getFormattedDate(page.getLastModified() == null ? null
                : page.getLastModified().getTime()));
        row.put("lastModifiedBy", page.getLastModifiedBy());
        row.put(
                "lastReplicated",
                getFormattedDate(page.getProperties().get(
                        "cq:lastReplicated", Date.class)));
    }

    @Override
    protected void addTargetContent(final Map<String, String> row,
            final Resource child, final String locale,
            final DalverixSiteConfig config) {
        try {
            final String targetPath = config.mapToTargetPath(child.getPath(),
                    locale);
            // A null mapping adds no target columns, so the base class also skips the submission
            // lookup.
            if (targetPath != null) {
                row.put("targetPath", targetPath);

                PageManager pageManager = child
                        .getResourceResolver().adaptTo(PageManager.class);
                Page targetPage = pageManager.getPage(targetPath);
                // When no page exists at the target path the row still has targetPath, so the
                // submission is still looked up, but title and replication cells stay absent.
                if (targetPage != null) {
                    row.put("targetTitle", targetPage.getTitle());
                    row.put(
                            "lastTargetReplicated",
                            getFormattedDate(targetPage.getProperties().get(
                                    "cq:lastReplicated", Date.class)));
                }
            }
        } catch (final DalverixConfigException e) {
            // just do not display target part if for current locale no target
            // config found
            LOGGER.info("Target path not found for source path '{}'",
                    child.getPath(), e);
        }
    }
}
