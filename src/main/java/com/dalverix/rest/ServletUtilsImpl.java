/*
 * Resolves site configs from servlet request parameters and writes JSON lists of types from
 * repository nodes. The lookup checks several parameter groups in a fixed priority. Direct path
 * parameters come first, then a file URI, then cancel-submission JSON, then node paths. The chosen
 * group's value is turned into a source path, directly or through a submission record, and every
 * route ends in getSiteConfigByPath. The site config service and submission DAO are OSGi
 * references, set through the bind methods.
 */
package com.dalverix.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.dalverix.dto.submission.CancelSubmission;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;

@Service
@Component
public class ServletUtilsImpl implements ServletUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServletUtilsImpl.class);
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CHARSET_ENCODING = "utf-8";
    private static final String PATH_NOT_FOUND_MESSAGE = "Path '%s' not found.";
    private static final String LABEL_KEY = "label";
    private static final String VALUE_KEY = "value";
    private static final String NAME_PROPERTY = "name";
    private static final String DESCRIPTION_PROPERTY = "description";

    private static final String PATH_PARAMETER = "path";
    private static final String PAGE_PATH_PARAMETER = "pagePath";
    private static final String PATH_FIELD_PARAMETER = "pathField";
    private static final String OLD_SOURCE_PARAMETER = "oldSource";
    private static final String PATHS_PARAMETER = "paths";
    private static final String FILE_URI_PARAMETER = "fileUri";
    private static final String CANCEL_SUBMISSIONS_PARAMETER = "cancelSubmissions";
    private static final String NODE_PATHS_PARAMETER = "nodePaths";

    /**
     * Used only by getSiteConfigByPath, so every lookup depends on this reference being bound.
     */
    @Reference
    private DalverixSiteConfigService siteConfigService;
    @Reference
    private SubmissionDao submissionDao;

    @Override
    public void writeTypesJsonResponse(SlingHttpServletRequest request, SlingHttpServletResponse response, String typesRootPath, String typesKey) throws IOException, DalverixException {
        // An empty list turns off the exclusion check, so every child node is written.
        writeTypesJsonResponse(request, response, typesRootPath, typesKey, Collections.<String>emptyList());
    }

    /**
     * Writes {"<typesKey>": [{"label": <description>, "value": <name>}, ...]}, with one entry per
     * child node of typesRootPath in child order. A missing root gives 400 with no body. A child
     * lacking the name or description property raises RepositoryException, which ends in
     * DalverixException.
     */
    @Override
    public void writeTypesJsonResponse(SlingHttpServletRequest request, SlingHttpServletResponse response, String typesRootPath, String typesKey, List<String> excluded) throws IOException, DalverixException {
        try {
            final ResourceResolver resourceResolver = request.getResourceResolver();
            final Resource parserTypesRoot = resourceResolver.getResource(typesRootPath);
            // The error is sent before any header or writer is touched, so the 400 response
            // carries no JSON.
            if (parserTypesRoot == null) {
                response.sendError(SC_BAD_REQUEST, String.format(PATH_NOT_FOUND_MESSAGE, typesRootPath));
                return;
            }
            // The character encoding must be set before getWriter is called, or the writer would
            // not use UTF-8.
            response.setContentType(CONTENT_TYPE_JSON);
            response.setCharacterEncoding(CHARSET_ENCODING);
            final JSONWriter jsonWriter = new JSONWriter(response.getWriter());
            jsonWriter.object();
            jsonWriter.key(typesKey);
            jsonWriter.array();
            Node resourceNode = parserTypesRoot.adaptTo(Node.class);
            for (Node child : JcrUtils.getChildNodes(resourceNode)) {
                // Exclusion matches the child's name property, not its description. With excluded
                // ["xml"], a child named "xml" is left out.
                if(!CollectionUtils.isEmpty(excluded) && excluded.contains(child.getProperty(NAME_PROPERTY).getString())) continue;
                jsonWriter.object();
                jsonWriter.key(LABEL_KEY).value(child.getProperty(DESCRIPTION_PROPERTY).getString());
                jsonWriter.key(VALUE_KEY).value(child.getProperty(NAME_PROPERTY).getString());
                jsonWriter.endObject();
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
        } catch (RepositoryException repoExc) {
            // Any node or property read failure, including a missing name or description, is
            // logged and rethrown with the cause attached.
            LOGGER.error(String.format("Fail load node %s from repository", typesRootPath), repoExc);
            throw new DalverixException(String.format("Fail load node %s from repository", typesRootPath), repoExc);
        } catch (JSONException e) {
            // A JSON writing error is only logged, and the method returns normally.
            LOGGER.info(String.format("Error while writing json for %s", typesRootPath), e);
        }
    }

    @Override
    public DalverixSiteConfig getSiteConfigByRequest(SlingHttpServletRequest request) throws DalverixException {
        // The candidates are added in priority order: path, pagePath, pathField, oldSource, then
        // every paths value. Absent parameters add null entries, which the filter below drops.
        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(request.getParameter(PATH_PARAMETER));
        sourcePaths.add(request.getParameter(PAGE_PATH_PARAMETER));
        sourcePaths.add(request.getParameter(PATH_FIELD_PARAMETER));
        sourcePaths.add(request.getParameter(OLD_SOURCE_PARAMETER));
        String[] paths = request.getParameterValues(PATHS_PARAMETER);
        // getParameterValues returns null when the parameter is absent, so that case adds nothing.
        sourcePaths.addAll(ArrayUtils.isNotEmpty(paths) ? Arrays.asList(paths) : Collections.<String>emptyList());
        // Takes the first non-empty candidate. With path missing, pagePath empty and pathField
        // "/content/a", the result is "/content/a".
        String sourcePath = FluentIterable.from(sourcePaths)
                .filter(Predicates.not(emptyString()))
                .first().orNull();

        String fileUri = request.getParameter(FILE_URI_PARAMETER);
        String cancelSubmissions = request.getParameter(CANCEL_SUBMISSIONS_PARAMETER);
        String[] nodePaths = request.getParameterValues(NODE_PATHS_PARAMETER);
        // Only the highest-priority group that is present is tried. A failed lookup in that group
        // throws instead of falling back to the next group.
        if(StringUtils.isNotEmpty(sourcePath)) {
            return getSiteConfigByPath(sourcePath);
        } if(StringUtils.isNotEmpty(fileUri)) {
            return getSiteConfigByFileUri(fileUri);
        } else if (StringUtils.isNotEmpty(cancelSubmissions)) {
            return getSiteConfigByCancelSubmissions(cancelSubmissions);
        } else if (ArrayUtils.isNotEmpty(nodePaths)) {
            return getSiteConfigByNodePaths(nodePaths);
        }
        return null;
    }

    @Override
    public DalverixSiteConfig getSiteConfigByPath(String path) throws DalverixException {
        DalverixSiteConfig config;
        try {
            config = siteConfigService.findBySourcePath(path);
        } catch (RepositoryException e) {
            LOGGER.error("Error during obtaining Dalverix Config for path {}", path);
            throw new DalverixException(String.format("Error during obtaining Dalverix Config for path %s", path), e);
        }
        if (config == null) {
            LOGGER.error("No Dalverix Config found for path {}", path);
            throw new DalverixException(String.format("No Dalverix Config found for path %s", path));
        }
        return config;
    }

    private DalverixSiteConfig getSiteConfigByFileUri(String fileUri) throws DalverixException {
        List<Submission> submissions = submissionDao.findByFileUri(fileUri);

        if (CollectionUtils.isNotEmpty(submissions)) {
            // When several submissions share the file URI, only the first one's source path is
            // used.
            return getSiteConfigByPath(submissions.get(0).getSourcePath());
        }

        throw new DalverixException(String.format("No Submissions were found for file URI %s", fileUri));
    }

    private DalverixSiteConfig getSiteConfigByCancelSubmissions(String cancelSubmissionsJson) throws DalverixException {
        ObjectMapper objectMapper = new ObjectMapper();
        List<CancelSubmission> cancelSubmissions;
        try {
            // Expects a JSON array of CancelSubmission objects; malformed JSON ends in
            // DalverixException.
            cancelSubmissions = objectMapper.readValue(cancelSubmissionsJson, objectMapper.getTypeFactory().constructCollectionType(List.class, CancelSubmission.class));
        } catch (IOException e) {
            throw new DalverixException(String.format("Can't parse cancel submissions json %s", cancelSubmissionsJson));
        }

        // Only the first cancel request's source path is used, so "[]" leads to the exception
        // below.
        if (CollectionUtils.isNotEmpty(cancelSubmissions)) {
            return getSiteConfigByPath(cancelSubmissions.get(0).getSourcePath());
        }

        throw new DalverixException("No Cancel Submissions were requested");
    }

    /**
     * Node paths are tried in request order until one has a submission; later paths are not looked
     * up.
     */
    private DalverixSiteConfig getSiteConfigByNodePaths(String[] nodePaths) throws DalverixException {
        for (String nodePath : nodePaths) {
            Optional<Submission> submissionOptional = submissionDao.findByNodePath(nodePath);
            if (submissionOptional.isPresent()) {
                Submission submission = submissionOptional.get();
                // If the first submission found has no config for its source path, this throws at
                // once rather than trying the remaining node paths.
                return getSiteConfigByPath(submission.getSourcePath());
            }
        }
        throw new DalverixException("No Submissions for node paths were found ");
    }

    private static Predicate<String> emptyString() {
        return new Predicate<String>() {
            @Override
            public boolean apply(String string) {
                // StringUtils.isEmpty is true for both null and "", so the negated predicate above
                // drops absent and blank parameters alike.
                return StringUtils.isEmpty(string);
            }
        };
    }

    protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    /**
     * Clears the field only when the outgoing service is the one held.
     */
    protected void unbindSiteConfigService(DalverixSiteConfigService service) {
        if (this.siteConfigService == service) {
            this.siteConfigService = null;
        }
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    /**
     * Clears the field only when the outgoing DAO is the one held.
     */
    protected void unbindSubmissionDao(SubmissionDao dao) {
        if (this.submissionDao == dao) {
            this.submissionDao = null;
        }
    }
}
