/*
 * Reports as JSON the word count and progress of the submission matching a file URI and target
 * locale. The submission is looked up, its status is refreshed through the Dalverix DAO, and its
 * figures are copied into a short track. That track is serialized whether or not a submission
 * matched or an error occurred.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.DalverixDao;
import com.dalverix.services.submission.SubmissionDao;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = "GET", paths = "/services/dalverix/submission/progressStatus.json")
public class SubmissionProgressServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubmissionProgressServlet.class);

    @Reference
    private SubmissionDao submissionDao;
    @Reference
    private DalverixDao dalverixDao;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {

        String fileUri = request.getParameter("fileUri");
        String locale = request.getParameter("locale");
        // Keeps its defaults when no submission matches, so an unknown file URI or locale still
        // yields a 200 response with an unfilled track.
        SubmissionShortTrack submissionTrack = new SubmissionShortTrack();

        try {
            Optional<Submission> submissionOptional = submissionDao.findByFileUriAndTargetLocale(fileUri, locale);
            if (submissionOptional.isPresent()) {
                Submission submission = submissionOptional.get();
                // The refresh comes before the copy, so the written counts reflect whatever the
                // refresh changes on the submission.
                dalverixDao.refreshStatus(submission);
                submissionTrack.setWordCount(submission.getWordCount());
                submissionTrack.setProgress(submission.getProgress());
            }
        }
        catch (Exception ex) {
            // Any exception is logged and turned into status 500, but the body below is still
            // written with whatever the track held when the exception was thrown.
            LOGGER.error("Error while process dalverix file", ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        new ObjectMapper().writeValue(response.getWriter(), submissionTrack);
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao dao) {
        if (submissionDao == dao) {
            submissionDao = null;
        }
    }

    protected void bindDalverixDao(DalverixDao dalverixDao) {
        this.dalverixDao = dalverixDao;
    }

    protected void unbindDalverixDao(DalverixDao dao) {
        if (dalverixDao == dao) {
            dalverixDao = null;
        }
    }

}
