/*
 * Runs as a scheduled Sling job that loads every submission in the PUSHED state and hands each
 * one, in list order, to the Dalverix DAO to check and download completed translations. A failure
 * on one submission is logged and the loop moves on to the next, so a single bad submission never
 * stops the run. Both DAOs are OSGi references set through the bind and unbind pairs, and run
 * dereferences both.
 */
package com.dalverix.slingscheduler;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixDataUpdateException;
import com.dalverix.services.DalverixDao;
import com.dalverix.services.submission.SubmissionDao;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically check status of submissions and download files for those with completed status from the Dalverix
 * Translation Management System.
 */

@Component(label = "Dalverix - Translation Download Service", metatype = true)
@Properties({
        // With the default cron expression the job fires on the hour every three hours from
        // midnight, and concurrent runs are turned off, so a slow run is not overlapped by the
        // next one.
        @Property(label = "Enabled",
                description = "Enable/Disable the Scheduled Service",
                name = "service.enabled",
                boolValue = true),
        @Property(label = "Schedule",
                description = "Cron expression defining when this Scheduled Service will run",
                name = "scheduler.expression",
                value = "0 0 0/3 1/1 * ? *"),
        @Property(label = "Concurrent",
                description = "Allow concurrent executions of this Scheduled Service",
                name = "scheduler.concurrent",
                boolValue = false) })
@Service
public class CheckStatusAndDownloadScheduler implements Runnable {
    // Each format string takes a single %s that is filled with the submission's file URI.
    public static final String FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT =
            "Failed to download submission fileUri=\"%s\"";
    // Used only for not-found failures, which are logged without the exception's stack trace.
    public static final String FAILED_TO_GET_FILE_LOG_MESSAGE_FORMAT =
            "Failed to download submission. File not found fileUri=\"%s\"";
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckStatusAndDownloadScheduler.class);
    @Reference
    private DalverixDao dalverixDao;
    @Reference
    private SubmissionDao submissionDao;

    @Override
    public void run() {
        LOGGER.info("Start getting status and downloading from Dalverix");
        downloadTranslations();
        LOGGER.info("Finish getting status and downloading from Dalverix");
    }

    private void downloadTranslations() {
        // Only PUSHED submissions are processed; an empty result makes the loop do nothing. An
        // exception thrown here is not caught and escapes run.
        List<Submission> submissionsInProgress = submissionDao.findByStates(Submission.State.PUSHED);
        // The size is kept only for the log messages, while the loop condition reads the list size
        // again on each pass.
        final int size = submissionsInProgress.size();
        LOGGER.trace("Found {} submissions to process.", size);
        for (int i = 0; i < submissionsInProgress.size(); i++) {
            Submission submission = submissionsInProgress.get(i);
            // The position is logged one-based: the second of five submissions logs as "2 of 5".
            LOGGER.trace("Start processing {} of {} submissions. Submission is: {}.", i + 1, size, submission);
            try {
                dalverixDao.downloadCompleteSubmission(submission);
                LOGGER.trace("Submission with source path=\"{}\" processed successful.", submission.getSourcePath());
            } catch (DalverixDataUpdateException e) {
                // Not-found failures are logged as a short message, while other update failures
                // also log the exception.
                if (DalverixDao.isNotFoundException(e)) {
                    LOGGER.error(String.format(FAILED_TO_GET_FILE_LOG_MESSAGE_FORMAT, submission.getFileUri()));
                } else {
                    LOGGER.error(String.format(FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT, submission.getFileUri()), e);
                }
            } catch (Exception e) {
                // Catches any other exception, including runtime ones, so the remaining
                // submissions are still processed.
                LOGGER.error(String.format(FAILED_TO_GET_OBJECT_LOG_MESSAGE_FORMAT, submission.getFileUri()), e);
            }
        }
    }

    protected void bindDalverixDao(DalverixDao dalverixDao) {
        this.dalverixDao = dalverixDao;
    }

    // Clears the field only if the departing instance is the one held, so a newer binding that has
    // already replaced it is kept.
    protected void unbindDalverixDao(DalverixDao dalverixDao) {
        if (this.dalverixDao == dalverixDao) {
            this.dalverixDao = null;
        }
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao submissionDao) {
        if (this.submissionDao == submissionDao) {
            this.submissionDao = null;
        }
    }
}
