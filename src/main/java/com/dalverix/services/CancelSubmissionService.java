/*
 * Cancels translation submissions in the background. cancelSubmissions hands the request list to a
 * single worker thread, which groups the requests by their file URI and source path key and
 * handles each key once. For each group it loads the stored submissions that match both values. It
 * skips the group when none exist or when all are already CANCELED; otherwise it looks up the site
 * configuration using the first submission. With that configuration, each submission's file is
 * removed through DalverixDao, the submission is saved as CANCELED and a cancellation event is
 * emitted. Each outcome written by the shared log helpers goes both to the submission log service
 * and to SLF4J.
 */
package com.dalverix.services;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.dalverix.api.sdk.exceptions.DalverixApiException;
import com.dalverix.dto.LogEntry;
import com.dalverix.dto.submission.CancelSubmission;
import com.dalverix.dto.submission.CancelSubmission.SubmissionKey;
import com.dalverix.dto.submission.Submission;
import com.dalverix.event.SubmissionCancelledEventEmitter;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.services.submission.QueryTemplate;
import com.dalverix.services.submission.SearchResult;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(CancelSubmissionService.class)
public class CancelSubmissionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CancelSubmissionService.class);

    /**
     * A single thread, so cancel batches run one after another in the order they were queued,
     * never at the same time.
     */
    private ExecutorService cancelExecutor = Executors.newSingleThreadExecutor();

    @Reference
    private SubmissionDao submissionDao;

    @Reference
    private DalverixSiteConfigService dalverixSiteConfigService;

    @Reference
    private DalverixDao dalverixDao;

    @Reference
    private SubmissionLoggingService loggingService;

    @Reference
    private SubmissionCancelledEventEmitter submissionCancelledEventEmitter;

    @Deactivate
    protected void deactivate() {
        // Interrupts the running batch and drops queued ones; after this, execute rejects new
        // batches with RejectedExecutionException.
        cancelExecutor.shutdownNow();
    }

    public void cancelSubmissions(final List<CancelSubmission> cancelSubmissions) {
        // Returns at once; the caller gets no result or exception, because outcomes only reach the
        // logs.
        cancelExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cancelSubmissionsSync(cancelSubmissions);
            }
        });
    }

    void cancelSubmissionsSync(List<CancelSubmission> cancelSubmissions) {
        Multimap<SubmissionKey, CancelSubmission> groupedSubmissions = groupByUriAndSourcePath(cancelSubmissions);

        // Only the keys are used, so a key requested several times is cancelled once. For example,
        // three requests where two share a key give two groups and two queries. HashMultimap gives
        // the groups no defined order.
        for (SubmissionKey submissionKey : groupedSubmissions.keySet()) {
            // Checked failures are caught inside each group, so one failing group does not stop
            // the others; an unchecked exception would end the whole batch.
            cancelSubmissionsForGroup(submissionKey);
        }

    }

    private void cancelSubmissionsForGroup(SubmissionKey submissionKey) {
        String fileUri = submissionKey.getFileUri();
        String sourcePath = submissionKey.getSourcePath();

        List<Submission> submissions = loadSubmissions(submissionKey);

        if (submissions.isEmpty()) {
            log("No submissions are found by fileUri=\"%s\" and sourcePath=\"%s\"", fileUri, submissionKey.getSourcePath());
            return;
        }

        // Placed after the empty check because Iterables.all returns true for an empty list.
        if (allSubmissionsCanceled(submissions)) {
            log("All submissions for file \"%s\" are already canceled, so file is already removed.", fileUri);
            return;
        }

        try {
            // Every submission in the group shares fileUri and sourcePath, so the first one
            // supplies the source path and config type for the lookup.
            Submission anySubmission = submissions.get(0);
            // pick exact same configuration as in submission to remove right version of published file
            DalverixSiteConfig config = dalverixSiteConfigService.findBySourcePath(anySubmission.getSourcePath(),
                    anySubmission.getConfigType());
            // Logged as an error with a newly built exception but not thrown, and no submission in
            // the group is changed.
            if (config == null) { // the configuration was removed: nothing to remove the file with
                log(new DalverixConfigException("no site configuration for the source path"),
                        "Cancel submission for fileUri=\"%s\" and sourcePath=\"%s\" failed: ", fileUri, sourcePath);
                return;
            }

            // Every loaded submission goes through removal, including ones already CANCELED when
            // the group is only partly cancelled. The file is removed before the state is saved,
            // so a failed removal leaves that submission's state unchanged, while submissions
            // handled earlier in the loop stay CANCELED.
            for (Submission submission : submissions) {
                dalverixDao.removeFile(config, submission.getFileUri());
                updateStateForSubmission(submission);
                submissionCancelledEventEmitter.emit(config, submission);
                log("Submission for file \"%s\" was successfully canceled", submission.getFileUri());
            }


        } catch (RepositoryException | DalverixApiException e) {
            // Covers both the configuration lookup and the loop; once caught, the remaining
            // submissions of this group are skipped.
            log(e, "Cancel submission for fileUri=\"%s\" and sourcePath=\"%s\" failed", fileUri, sourcePath);
        }
    }

    private void log(String message, Object... args) {
        // message is a String.format pattern, so a literal percent sign in it must be written as
        // %%.
        String formatted = String.format(message, args);

        loggingService.log(LogEntry.info(formatted));
        LOGGER.info(formatted);
    }

    private void log(Exception e, String message, Object... args) {
        String formatted = String.format(message, args);
        loggingService.log(LogEntry.error(formatted, e));
        LOGGER.error(formatted, e);
    }

    private boolean allSubmissionsCanceled(List<Submission> submissions) {
        return Iterables.all(submissions, new Predicate<Submission>() {
            @Override
            public boolean apply(Submission input) {
                return Submission.State.CANCELED == input.getState();
            }
        });
    }

    /**
     * Changes the passed object in place, then persists it through SubmissionDao.
     */
    private void updateStateForSubmission(Submission submission) {
        // update status in repository
        submission.setState(Submission.State.CANCELED);

        submissionDao.save(submission);
    }

    private List<Submission> loadSubmissions(SubmissionKey submissionKey) {
        QueryTemplate template = submissionDao.newQueryTemplate();
        // Both conditions must hold, so only submissions equal on fileUri and on sourcePath are
        // returned.
        template.addEqualCondition("fileUri", submissionKey.getFileUri());
        template.addEqualCondition("sourcePath", submissionKey.getSourcePath());

        SearchResult submissionsByQueryTemplate = submissionDao.findByQueryTemplate(template);
        return submissionsByQueryTemplate.getSubmissions();
    }

    // separate all submissions by file uri and source path to perform cancel in groups
    private Multimap<SubmissionKey, CancelSubmission> groupByUriAndSourcePath(List<CancelSubmission> cancelSubmissions) {
        Multimap<SubmissionKey, CancelSubmission> keyCancelSubmissionMultimap = HashMultimap.create();
        for (CancelSubmission cancelSubmission : cancelSubmissions) {
            keyCancelSubmissionMultimap.put(cancelSubmission.getKey(), cancelSubmission);
        }
        return keyCancelSubmissionMultimap;
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement bound
     * before the old one leaves is kept.
     */
    protected void unbindSubmissionDao(SubmissionDao dao) {
        if (submissionDao == dao) {
            this.submissionDao = null;
        }
    }

    protected void bindDalverixSiteConfigService(DalverixSiteConfigService dalverixSiteConfigService) {
        this.dalverixSiteConfigService = dalverixSiteConfigService;
    }

    protected void unbindDalverixSiteConfigService(DalverixSiteConfigService service) {
        if (dalverixSiteConfigService == service) {
            this.dalverixSiteConfigService = null;
        }
    }

    protected void bindDalverixDao(DalverixDao dalverixDao) {
        this.dalverixDao = dalverixDao;
    }

    /**
     * Same identity check as the other unbind methods.
     */
    protected void unbindDalverixDao(DalverixDao dao) {
        if (dalverixDao == dao) {
            this.dalverixDao = null;
        }

    }

    protected void bindLoggingService(SubmissionLoggingService loggingService) {
        this.loggingService = loggingService;
    }

    protected void unbindLoggingService(SubmissionLoggingService service) {
        if (loggingService == service) {
            this.loggingService = null;
        }
    }

    protected void bindSubmissionCancelledEventEmitter(SubmissionCancelledEventEmitter submissionCancelledEventEmitter) {
        this.submissionCancelledEventEmitter = submissionCancelledEventEmitter;
    }

    /**
     * Once cleared, a batch that reaches the emit step would have no emitter to call.
     */
    protected void unbindSubmissionCancelledEventEmitter(SubmissionCancelledEventEmitter emitter) {
        if (submissionCancelledEventEmitter == emitter) {
            this.submissionCancelledEventEmitter = null;
        }
    }
}
