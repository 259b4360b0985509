/*
 * Forces a download for each submission named in the repeated "nodePaths" request parameter and
 * answers with a single JSON ActionResult that collects every error. doPost loops over the paths
 * and calls downloadSubmission for each one. A failure on one path is recorded and the loop moves
 * on to the next. downloadSubmission writes a submission log entry, looks the submission up by
 * node path and, if it is found, asks the Dalverix DAO to force its download. The response status
 * is set to 500 when the combined result is not a success.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.dalverix.dto.LogEntry;
import com.dalverix.dto.submission.ActionResult;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixDataUpdateException;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.DalverixDao;
import com.dalverix.services.SubmissionLoggingService;
import com.dalverix.services.submission.SubmissionDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered for POST only.
 */
@SlingServlet(paths = "/services/dalverix/submission/bulk/download", methods = "POST")
public class DownloadSubmissionServlet extends SlingAllMethodsServlet {
	private static final Logger LOGGER = LoggerFactory.getLogger(DownloadSubmissionServlet.class);

	/**
	 * Both formats take the node path as their single argument.
	 */
	public static final String FAILED_TO_DOWNLOAD_MESSAGE_FORMAT = "Failed to download one of submissions for node path=\"%s\"";
	public static final String FAILED_TO_DOWNLOAD_NODE_NOT_FOUND_MESSAGE_FORMAT = "Failed to download. Node not found path=\"%s\"";

	@Reference
	private SubmissionLoggingService loggingService;
	@Reference
	private SubmissionDao submissionDao;
	@Reference
	private DalverixDao dalverixDao;

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		String[] nodePaths = request.getParameterValues("nodePaths");

		List<String> errors = new ArrayList<>();

		// nullToEmpty turns a missing parameter into an empty array, so the loop is skipped and
		// the error list stays empty.
		for (String path : ArrayUtils.nullToEmpty(nodePaths))
		{
			try
			{
				ActionResult result = downloadSubmission(path);
				// A path with no submission returns a failure result rather than throwing, and its
				// messages join the same list.
				errors.addAll(result.getErrors());
			}
			catch (DalverixDataUpdateException e)
			{
				if (DalverixDao.isNotFoundException(e)) {
					// A not-found error is logged without its stack trace, while any other update
					// error is logged with it; both add their message to the errors.
					LOGGER.error(String.format(FAILED_TO_DOWNLOAD_NODE_NOT_FOUND_MESSAGE_FORMAT, path));
				} else {
					LOGGER.error(String.format(FAILED_TO_DOWNLOAD_MESSAGE_FORMAT, path), e);
				}
				errors.add(e.getMessage());
			}
			catch (DalverixException e)
			{
				errors.add(e.getMessage());
				LOGGER.error(String.format(FAILED_TO_DOWNLOAD_MESSAGE_FORMAT, path), e);
			}
		}

		// The 500 status below is decided by this combined result's isSuccess, and the body is
		// written in either case.
		ActionResult result = ActionResult.withMessages(errors);

		if (!result.isSuccess())
		{
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");

		ObjectMapper objectMapper = new ObjectMapper();
		// Jackson serializes the ActionResult straight into the writer, after the encoding and
		// content type have been set.
		objectMapper.writeValue(response.getWriter(), result);
	}

	private ActionResult downloadSubmission(String nodePath) throws DalverixException {
		final LogEntry initialLog = LogEntry.info(String.format("Force file download. Submission path is '%s'", nodePath));
		// The log entry is written before the lookup, so every attempt is recorded even when the
		// submission is missing or the forced download throws.
		loggingService.log(initialLog);

		Optional<Submission> submissionOptional = submissionDao.findByNodePath(nodePath);

		if (submissionOptional.isPresent()) {
			final Submission submission = submissionOptional.get();
			LOGGER.info("Forced download of submission: {}.", submission);
			// Exceptions from this call propagate to doPost, which logs them and adds their
			// message to the error list.
			dalverixDao.forceSubmissionDownload(submission);
			return ActionResult.successResult();
		} else {
			LOGGER.error("No submission was found for node path {}", nodePath);
			// The same message goes to the submission log and into the failure result returned to
			// doPost, e.g. "Downloading /content/x failed. Submissions not found."
			final String message = String.format("Downloading %1$s failed. Submissions not found.", nodePath);
			loggingService.log(LogEntry.error(message));
			return ActionResult.failure(message);
		}
	}

	protected void bindLoggingService(SubmissionLoggingService loggingService) {
		this.loggingService = loggingService;
	}

	protected void unbindLoggingService(SubmissionLoggingService loggingService) {
		// Each unbind clears its field only when it still holds the departing instance, so a later
		// bind is not undone.
		if (this.loggingService == loggingService) {
			this.loggingService = null;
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

	protected void bindDalverixDao(DalverixDao dalverixDao) {
		this.dalverixDao = dalverixDao;
	}

	protected void unbindDalverixDao(DalverixDao dalverixDao) {
		if (this.dalverixDao == dalverixDao) {
			this.dalverixDao = null;
		}
	}
}
