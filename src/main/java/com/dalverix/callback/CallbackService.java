/*
 * Handles translation-download callbacks. triggerTranslationsDownload checks the caller's token
 * against the plugin UUID. downloadTranslations then validates the file URI and locale, finds the
 * submission whose site config maps the callback locale to its target locale, and asks the DAO to
 * download it, forced or normal. Repository and download failures are logged rather than thrown,
 * so a caller only sees an invalid token or an empty argument. The four referenced services are
 * set by the bind methods and cleared by the unbind methods.
 */
package com.dalverix.callback;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.dalverix.configuration.PluginMetadata;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.DalverixDao;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(CallbackService.class)
public class CallbackService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallbackService.class);

    @Reference
    private DalverixDao dalverixDao;

    @Reference
    private PluginMetadata metadata;

    @Reference
    private SubmissionDao submissionDao;

    @Reference
    private DalverixSiteConfigService siteConfigService;

    /**
     * Only an InvalidTokenException, or an IllegalArgumentException from the argument checks,
     * reaches the caller; a RepositoryException during lookup is logged and the call returns
     * normally.
     */
    public void triggerTranslationsDownload(String token, String fileUri, String locale, boolean forceDownload)
            throws InvalidTokenException, IllegalArgumentException {
        // The token is valid only when it equals the UUID that PluginMetadata keeps in the
        // repository, so a callback must carry that repository's own UUID.
        if (metadata.getUuid().equals(token)) {
            try {
                LOGGER.debug("Token verified for file '{}'. Triggering processing.", fileUri);
                downloadTranslations(fileUri, locale, forceDownload);
            } catch (RepositoryException e) {
                LOGGER.error(String.format("Error loading data from a repository. File '%s', locale '%s'.",
                        fileUri, locale), e);
            }
        } else {
            LOGGER.error("Invalid token provided for file '{}': '{}'.", fileUri, token);
            throw new InvalidTokenException();
        }
    }

    private void downloadTranslations(String fileUri, String locale, boolean forceDownload)
            throws RepositoryException, IllegalArgumentException {
        // An empty or null URI or locale is rejected before any repository access; checkArgument
        // throws IllegalArgumentException carrying the given message.
        Preconditions.checkArgument(StringUtils.isNotEmpty(fileUri), "File URI is empty"); //NON-NLS
        Preconditions.checkArgument(StringUtils.isNotEmpty(locale), "Locale is empty"); //NON-NLS

        Optional<Submission> matchingSubmission = findSubmissionUsingDalverixLocale(fileUri, locale);
        if (matchingSubmission.isPresent()) {
            Submission submission = matchingSubmission.get();
            try {
                // A forced download uses forceSubmissionDownload; otherwise
                // downloadCompleteSubmission is called.
                if (forceDownload) {
                    dalverixDao.forceSubmissionDownload(submission);
                } else {
                    dalverixDao.downloadCompleteSubmission(submission);
                }
            } catch (DalverixException e) {
                // A failed download is logged and not rethrown, so the callback still completes
                // normally.
                LOGGER.error("Failed to download submission '{}': ", submission.getFileUri(), e);
            }
        } else {
            // Finding no matching submission is logged as an error rather than raised as an
            // exception.
            LOGGER.error("Could not find submission for file '{}' and Dalverix locale '{}'.", fileUri, locale);
        }

    }

    /**
     * The callback locale is a Dalverix locale, while submissions store CQ locales. Each
     * submission's site config maps one to the other before they are compared. The first matching
     * submission in the DAO's order wins.
     */
    private Optional<Submission> findSubmissionUsingDalverixLocale(String fileUri, String locale)
            throws RepositoryException {
        List<Submission> sameFileSubmissions = submissionDao.findByFileUri(fileUri);
        for (Submission submission : sameFileSubmissions) {
            DalverixSiteConfig config = siteConfigService
                    .findBySourcePath(submission.getSourcePath(), submission.getConfigType());
            if (config != null) {
                Optional<String> cqLocale = config.getCqLocale(locale);
                // When the site config has no mapping for the callback locale, orNull yields null
                // and the equals check fails, so the submission is skipped; for example, a
                // callback locale mapped to "de" matches only a submission whose target locale is
                // "de".
                if (submission.getTargetLocale().equals(cqLocale.orNull())) {
                    return Optional.of(submission);
                }
            } else {
                // A submission without a site config cannot be matched; it is skipped and the loop
                // goes on with the remaining submissions.
                LOGGER.warn("Config was not found for submission {}.", submission);
            }
        }
        return Optional.absent();
    }

    protected void bindDalverixDao(DalverixDao dalverixDao) {
        this.dalverixDao = dalverixDao;
    }

    /**
     * Clears the field only when the departing instance is the one held, so a replacement bound in
     * the meantime is kept; the other unbind methods follow the same rule.
     */
    protected void unbindDalverixDao(DalverixDao dao) {
        if (this.dalverixDao == dao) {
            this.dalverixDao = null;
        }
    }

    protected void bindMetadata(PluginMetadata metadata) {
        this.metadata = metadata;
    }

    protected void unbindMetadata(PluginMetadata metadata) {
        if (this.metadata == metadata) {
            this.metadata = null;
        }
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao dao) {
        if (this.submissionDao == dao) {
            this.submissionDao = null;
        }
    }

    protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    protected void unbindSiteConfigService(DalverixSiteConfigService service) {
        if (this.siteConfigService == service) {
            this.siteConfigService = null;
        }
    }
}
