/*
 * Builds the rows of a translation grid, one string map per resource found under a request.
 * getGridContent walks the resources a subclass supplies and asks the subclass for each one's site
 * config and whether to skip it. The subclass then fills the source columns and, when the request
 * has a "locale" parameter, the target columns. If a target path was set, the stored submission
 * for that path and locale adds its state columns. Both services are set by the component runtime
 * through the bind and unbind pairs, and subclasses read siteConfigService directly.
 */
package com.dalverix.translation.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.services.submission.QueryTemplate;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.TranslationControlCenterAssistant;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(componentAbstract = true)
public abstract class TCCAbstractAssistant implements
        TranslationControlCenterAssistant {
    /**
     * Named by getClass(), so messages appear under the concrete subclass's name.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    @Reference
    protected DalverixSiteConfigService siteConfigService;

    @Reference
    private SubmissionDao submissionDao;

    @Override
    public List<Map<String, String>> getGridContent(
            final SlingHttpServletRequest request) throws RepositoryException,
            DalverixConfigException {
        final List<Map<String, String>> rows = Lists.newArrayList();
        for (final Iterator<Resource> children = getResourceIterator(request); children.hasNext();) {
            final Resource child = children.next();
            final DalverixSiteConfig config = getConfig(request, child);
            // A resource without a config, or one the subclass rejects, yields no row, so the grid
            // can have fewer rows than the iterator has resources; the config check runs first, so
            // stopProcess only sees resources that have a config.
            if (config == null || stopProcess(child)) {
                continue;
            }
            final Map<String, String> row = Maps.newHashMap();
            // The config type is stored as its enum constant name, so getConfigType() must not
            // return null here.
            row.put("configType", config.getConfigType().name());

            addContent(child, row);

            // Without a locale parameter a row carries only the configType and source columns.
            final RequestParameter localeParameter = request
                    .getRequestParameter("locale");
            if (localeParameter != null) {
                final String locale = localeParameter.getString();
                addTargetContent(row, child, locale, config);

                // Add only if content has corresponding paths
                if (row.containsKey("targetPath")) {
                    final Submission submission = getSubmission(locale,
                            child.getPath());
                    addSubmission(row, submission);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    protected abstract DalverixSiteConfig getConfig(
            SlingHttpServletRequest request, Resource child)
            throws RepositoryException;

    protected abstract Iterator<Resource> getResourceIterator(
            SlingHttpServletRequest request);

    protected abstract void addTargetContent(Map<String, String> row,
            Resource child, String locale, DalverixSiteConfig config)
            throws DalverixConfigException;

    protected abstract void addContent(Resource child, Map<String, String> row);

    protected abstract boolean stopProcess(Resource child);

    /**
     * A null submission adds nothing, and the row keeps only its source and target columns; absent
     * applied or submitted dates become null values in the map.
     */
    private static void addSubmission(final Map<String, String> row,
            final Submission submission) {
        if (submission != null) {
            row.put("state", submission.getState().getDescription());

            final Optional<Date> applied = submission.getApplied();
            row.put("timeApply", getFormattedDate(applied.orNull()));

            final Optional<Date> submitted = submission.getSubmitted();
            row.put("timeSubmission", getFormattedDate(submitted.orNull()));
            row.put("submitter", submission.getSubmitterId());
            row.put("nodePath", submission.getNodePath());
            row.put("fileUri", submission.getFileUri());
            // Overwrites nothing set earlier here, but stores the submission's own target locale
            // rather than the request parameter.
            row.put("locale", submission.getTargetLocale());
        }
    }

    /**
     * Shared with subclasses; returns null for a null date so rows can hold empty cells. The
     * pattern gives month/day/four-digit year and a 12-hour clock with an AM/PM marker, in the
     * JVM's default time zone and locale; a new formatter per call means no instance is shared
     * between threads.
     */
    static String getFormattedDate(final Date time) {
        if (time != null) {
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "MM/dd/yyyy hh:mm a");
            return sdf.format(time);
        }
        return null;
    }

    /**
     * Matches stored submissions on both the source path and the locale string; none gives null,
     * and several are logged as an error and the first in the DAO's result order is used.
     */
    private Submission getSubmission(final String locale, final String path)
            throws RepositoryException {
        final QueryTemplate queryTemplate = submissionDao.newQueryTemplate();
        queryTemplate.addEqualCondition("sourcePath", path);
        queryTemplate.addEqualCondition("target_locale", locale);

        final List<Submission> submissions = submissionDao
                .findByQueryTemplate(queryTemplate).getSubmissions();
        if (submissions.isEmpty()) {
            return null;
        }
        if (submissions.size() > 1) {
            LOGGER.error(
                    "Undetermined translation info, for node '{}' found more than one translation to language '{}'.",
                    path, locale);
        }
        return submissions.get(0);
    }

    protected void bindSiteConfigService(
            final DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    /**
     * Clears the field only when the instance being removed is the one held, so a newer service
     * bound earlier is not lost.
     */
    protected void unbindSiteConfigService(
            final DalverixSiteConfigService service) {
        if (siteConfigService == service) {
            siteConfigService = null;
        }
    }

    protected void bindSubmissionDao(final SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    /**
     * Same identity check as for the site config service.
     */
    protected void unbindSubmissionDao(final SubmissionDao dao) {
        if (submissionDao == dao) {
            submissionDao = null;
        }
    }
}
