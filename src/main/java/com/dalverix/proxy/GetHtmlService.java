/*
 * Fetches the rendered HTML of the page behind a translation submission so it can be shown as
 * context. getHtml finds submissions by file URI, takes the first one, and requires a CONTENT
 * config whose source path is under /content but not /content/dam. If the submission has a
 * revision, it first posts that revision to a version-history endpoint, whose response body is a
 * preview URL, and loads HTML from that URL. Otherwise it loads the source page directly. The
 * result is always a ResponseData: success with headers, body and baseUrl, or an error or
 * validation error.
 */
package com.dalverix.proxy;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.dalverix.dto.submission.Submission;
import com.dalverix.proxy.client.HttpResponse;
import com.dalverix.proxy.client.ServerConnectionParameters;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(GetHtmlService.class)
public class GetHtmlService extends BaseContextService {

    /**
     * Appended to the path, so "/content/site/en/page" is requested as
     * "/content/site/en/page.html?wcmmode=disabled" and then resolved against the server URI.
     */
    public static final String HTML_URI_EXTENSION = ".html?wcmmode=disabled";
    public static final String VERSION_HISTORY_PATH = "/mnt/overlay/wcm/core/content/sites/versionhistory/_jcr_content.txt";

    public static final String FAILED_TO_RETURN_PREVIEW_URL = "Version Preview Servlet failed to return preview URL";
    /**
     * %s receives the response body that failed to parse as a URI.
     */
    public static final String PREVIEW_URL_IS_BROKEN = "Version Preview Servlet returned broken previewUrl=\"%s\"";

    @Reference
    private SubmissionDao submissionDao;

    public ResponseData getHtml(ServerConnectionParameters serverConnectionParameters, String fileUri) {

        List<Submission> submissions = submissionDao.findByFileUri(fileUri);
        // When nothing matches, no HTTP call is made.
        if (submissions.isEmpty()) {
            LOGGER.error("Could not find submission for file URI '{}'", fileUri);
            return newValidationErrorResponse("Job for translation by this fileUri does not exist");
        }

        // When several submissions share the file URI, only the one the DAO returns first is used.
        Submission submission = submissions.get(0);
        if (hasContext(submission)) {
            return loadHtmlForSubmission(serverConnectionParameters, submission);
        }

        LOGGER.info("File '{}' does not correspond to any page", submission.getFileUri());
        return newErrorResponse(ResponseBody.ResultCode.GENERAL_ERROR, "It's not possible to provide context for this file");
    }

    private ResponseData loadHtmlForSubmission(ServerConnectionParameters serverConnectionParameters, Submission submission) {
        // A null or empty revision means the current page is loaded instead of a stored version.
        if (StringUtils.isNotEmpty(submission.getRevision())) {
            return loadHtmlFromVersionHistory(serverConnectionParameters, submission);
        }
        return loadHtmlDirectly(serverConnectionParameters, submission.getSourcePath());
    }

    private ResponseData loadHtmlDirectly(ServerConnectionParameters serverConnectionParameters, String sourcePath) {
        HttpResponse response = get(serverConnectionParameters, sourcePath + HTML_URI_EXTENSION);
        // A null result means the status was not an error, so the response is turned into a
        // success payload.
        ResponseData data = validateResponseStatus(response.getStatus());
        if (data == null) {
            data = fromSuccessfulResponse(response);
        }
        return data;
    }

    private ResponseData loadHtmlFromVersionHistory(ServerConnectionParameters serverConnectionParameters, Submission submission) {
        HttpResponse versionRedirectResponse = post(
                serverConnectionParameters,
                VERSION_HISTORY_PATH,
                ImmutableMap.of("versionId", submission.getRevision())
        );

        // An error status from the version-history call is returned as is, and the second request
        // is skipped.
        ResponseData data = validateResponseStatus(versionRedirectResponse.getStatus());
        if (data != null) {
            return data;
        }

        // A blank or whitespace-only body means no preview URL was returned.
        if (StringUtils.isBlank(versionRedirectResponse.getBodyString())) {
            return newErrorResponse(ResponseBody.ResultCode.GENERAL_ERROR, FAILED_TO_RETURN_PREVIEW_URL);
        }
        if (!isURI(versionRedirectResponse.getBodyString())) {
            return newErrorResponse(ResponseBody.ResultCode.GENERAL_ERROR, String.format(PREVIEW_URL_IS_BROKEN, versionRedirectResponse.getBodyString()));
        }

        // HTML_URI_EXTENSION is appended to the preview URL as well. A body of "/content/x" is
        // then fetched as "/content/x.html?wcmmode=disabled" from the same server.
        return loadHtmlDirectly(serverConnectionParameters, versionRedirectResponse.getBodyString());
    }

    private boolean isURI(String uri) {
        try {
            // Relative strings such as "content/x" also parse, while a string with a raw space
            // fails.
            new URI(uri);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean hasContext(Submission submission) {
        // "/content/site/en" passes, but "/content/dam/img.png" and "/etc/x" do not. A null source
        // path throws instead.
        return DalverixSiteConfigType.CONTENT == submission.getConfigType()
                && submission.getSourcePath().startsWith("/content")
                && !submission.getSourcePath().startsWith("/content/dam");
    }

    private static ResponseData fromSuccessfulResponse(HttpResponse response) {
        Map<String, String> result = Maps.newHashMap();
        // Headers are joined with single spaces using each header's string form.
        result.put("headers", Joiner.on(" ").join(response.getHeaders()));
        result.put("body", response.getBodyString());
        result.put("baseUrl", response.getBaseUrl());
        return newSuccessfulResponse(result);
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
