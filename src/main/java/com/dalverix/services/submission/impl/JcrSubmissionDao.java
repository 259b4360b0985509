/*
 * Stores, finds and deletes translation submission records kept as JCR nodes below a fixed root,
 * opening a separate service session for each public call. Each lookup starts a fresh
 * QueryTemplate from the base SQL-2 statement, adds equality or IN conditions, and hands it to
 * findByQueryTemplate, which runs the query, wraps each node in a Submission and works out a total
 * count. Saving writes a record to root plus source path plus a node named after the target
 * locale, creating folders as needed, then copies the Submission fields onto that node. Removal
 * queries by file URI and locale and deletes every match.
 */
package com.dalverix.services.submission.impl;

import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.submission.FileUriGenerator;
import com.dalverix.services.submission.QueryTemplate;
import com.dalverix.services.submission.SearchResult;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.services.submission.SubmissionOperationResult;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The two reference fields hold whatever the bind methods last set; unbinding sets them back to
 * null.
 */
@Service
@Component
public class JcrSubmissionDao implements SubmissionDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(JcrSubmissionDao.class);

    /**
     * Every saved submission sits under this path plus its source path, so source path
     * /content/site/en gives folder /etc/dalverix/submissions/content/site/en.
     */
    private static final String SUBMISSIONS_ROOT = "/etc/dalverix/submissions";

    /**
     * Every query in this class starts from this statement, so only nodes below the root that
     * carry a configType property can match.
     */
    private static final String STATEMENT =
            "SELECT * FROM [nt:base] AS nodeSet " +
            "WHERE ISDESCENDANTNODE([" + SUBMISSIONS_ROOT + "]) " +
            "     AND nodeSet.configType IS NOT NULL"; // is not null to say it is ours


    @Reference
    private SlingRepository repository;

    @Reference
    private FileUriGenerator fileUriGenerator;

    @Override
    public QueryTemplate newQueryTemplate() {
        // A new template is built on each call because conditions are added to it in place and
        // must not carry over between lookups.
        return new QueryTemplate(STATEMENT);
    }

    @Override
    public Submission getExistingOrCreateNew(DalverixSiteConfigType configType, String sourcePath, String targetLocale) {
        QueryTemplate template = newQueryTemplate(); // select buildup
        template.addEqualCondition("configType", configType.name()); // where buildup
        template.addEqualCondition("sourcePath", sourcePath); // where buildup
        template.addEqualCondition("target_locale", targetLocale); // where buildup
        // The limit is applied while reading results in findByQueryTemplate, so only the first
        // match is kept; if duplicates exist, which one comes first depends on the query's result
        // order.
        template.setLimit(1);


        final List<Submission> submissions = findByQueryTemplate(template).getSubmissions();
        Iterator<Submission> iterator = submissions.iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            // The new Submission is not stored; the caller must pass it to save, and since it has
            // no node path save places it at the computed path.
            return createNew(configType, sourcePath, targetLocale);
        }
    }

    /**
     * Only type, source path, locale and file URI are set here; every other field keeps the
     * Submission defaults until the caller fills it.
     */
    private Submission createNew(DalverixSiteConfigType configType, String sourcePath, String targetCqLocale) {
        final Submission submission = new Submission();
        submission.setConfigType(configType.name());
        submission.setSourcePath(sourcePath);
        submission.setTargetLocale(targetCqLocale);
        submission.setFileUri(fileUriGenerator.generateFileUri(configType.name(), sourcePath, targetCqLocale));
        return submission;
    }

    @Override
    public List<Submission> findByFileUri(String fileUri) {
        QueryTemplate template = newQueryTemplate(); // select buildup
        template.addEqualCondition("fileUri", fileUri); // where buildup
        return findByQueryTemplate(template).getSubmissions();
    }

    @Override
    public Optional<Submission> findByFileUriAndTargetLocale(String dalverixFileName, String locale) {
        QueryTemplate template = newQueryTemplate(); // select buildup
        template.addEqualCondition("fileUri", dalverixFileName); // where buildup
        template.addEqualCondition("target_locale", locale); // where buildup
        List<Submission> submissionsByPredicates = findByQueryTemplate(template).getSubmissions();
        if (submissionsByPredicates.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(submissionsByPredicates.get(0));
        }
    }

    @Override
    public List<Submission> findBySourcePath(String sourcePath) {
        QueryTemplate template = newQueryTemplate(); // select buildup
        template.addEqualCondition("sourcePath", sourcePath); // where buildup
        return findByQueryTemplate(template).getSubmissions();
    }

    @Override
    public Optional<Submission> findBySourcePathAndTargetLocale(String sourcePath, String locale) {
        QueryTemplate template = newQueryTemplate(); // select buildup
        template.addEqualCondition("sourcePath", sourcePath); // where buildup
        template.addEqualCondition("target_locale", locale); // where buildup
        final List<Submission> submissions = findByQueryTemplate(template).getSubmissions();
        return submissions.size() > 0 ? Optional.of(submissions.get(0)) : Optional.<Submission>absent();
    }

    @Override
    public Optional<Submission> findByNodePath(String path) {
        try (SessionHolder session = logIn()) {
            Node node = session.get().getNode(path);
            return Optional.of(new Submission(node));
        } catch (RepositoryException e) {
            LOGGER.info("Error finding node", e);
            return Optional.absent();
        }
    }

    @Override
    public List<Submission> findByStates(Submission.State... states) {
        QueryTemplate template = newQueryTemplate();
        for (Submission.State state : states) {
            template.addInCondition("state", state.name());
        }
        return findByQueryTemplate(template).getSubmissions();
    }

    @Override
    public SearchResult findByQueryTemplate(QueryTemplate template) {
        try (SessionHolder session = logIn()) {
            Workspace workspace = session.get().getWorkspace();
            QueryManager queryManager = workspace.getQueryManager();

            Query query = queryManager.createQuery(template.getSql2QueryStatement(), Query.JCR_SQL2);
            // Only the offset is given to the query; the limit is applied in the loop below.
            query.setOffset(template.getOffset());
            QueryResult queryResult = query.execute();

            NodeIterator nodes = queryResult.getNodes();
            List<Submission> submissions = Lists.newArrayList();

            // The limit is applied in the loop below rather than on the query, so the rows after
            // the offset are all counted. For example, offset 20 with 15 remaining rows gives
            // total 35, even when only 10 are returned. Oak's getSize is -1 when it has not read
            // every row ahead (more than 100): then the rows left after the page are counted.
            long size = nodes.getSize();
            // A limit of zero or less means no limit.
            long limit = template.getLimit() > 0 ? template.getLimit() : Long.MAX_VALUE;
            while (nodes.hasNext() && submissions.size() < limit) {
                submissions.add(new Submission(nodes.nextNode()));
            }
            // Worked case with getSize -1: offset 0, limit 10 and 250 matching rows collect 10
            // Submissions, Iterators.size consumes the other 240, and total is 250. The sum is
            // cast to int.
            int total = (int) ((size >= 0 ? size : submissions.size() + Iterators.size(nodes)) + template.getOffset());
            return new SearchResult(submissions, total);
        } catch (RepositoryException e) {
            LOGGER.info("Error on action", e);
            return new SearchResult(Collections.<Submission>emptyList(), 0);
        }
    }

    @Override
    public SubmissionOperationResult save(Submission submission) {
        try (SessionHolder session = logIn()) {
            return saveSubmission(submission, session.get());
        } catch (RepositoryException e) {
            LOGGER.error("Couldn't save job for translation sourcePath=\"{}\" to locale=\"{}\"", submission.getSourcePath(), submission.getTargetLocale());
            return SubmissionOperationResult.fail(e);
        }
    }

    private SubmissionOperationResult saveSubmission(Submission submission, Session session) {
        // For target locale de_de a MEDIA_FILE submission gets node de_de.file and any other type
        // gets de_de, so both can exist under the same source path folder.
        final String nodeName = submission.getTargetLocale() + (submission.getConfigType() == DalverixSiteConfigType.MEDIA_FILE ? ".file" : "");
        try {
            String folderPath = SUBMISSIONS_ROOT + submission.getSourcePath();
            // A node path already on the Submission takes priority, so a record that was loaded is
            // written back where it was read.
            String fullPath = submission.getNodePath() != null ? submission.getNodePath() : folderPath + "/" + nodeName;
            Node submissionNode;
            if (session.nodeExists(fullPath)) {
                submissionNode = session.getNode(fullPath);
                // fillSubmissionNode writes fileUri only when the property is absent, so this flag
                // is the only way to change the URI on an existing node.
                if (submission.isNeedFileUriModification()) {
                    submissionNode.setProperty("fileUri", submission.getFileUri());
                }
            } else {
                // createPath adds any missing folders as sling:Folder; when a node path is set but
                // no node exists there, the node is created at the computed folder and name
                // instead.
                Node submissionFolder = JcrUtil.createPath(folderPath, "sling:Folder", session);
                submissionNode = submissionFolder.addNode(nodeName, "nt:unstructured");
            }
            fillSubmissionNode(submission, submissionNode);
            // Nothing is persisted before this call; if an exception is thrown first, the session
            // is logged out and the pending changes are discarded.
            session.save();
            return SubmissionOperationResult.success();
        } catch (RepositoryException e) {
            LOGGER.info("Submission was not saved", e);
            return SubmissionOperationResult.fail(e);
        }
    }

    /**
     * Converts dates for Optional.transform, using the default time zone and locale of
     * Calendar.getInstance.
     */
    private static Function<Date, Calendar> toCalendar() {
        return new Function<Date, Calendar>() {
            @Override
            public Calendar apply(Date input) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(input);
                return calendar;
            }
        };
    }

    /**
     * created and fileUri are written only once, updated is stamped on every save, and the rest
     * are overwritten. An absent submitted or applied date passes a null Calendar, which under JCR
     * removes that property.
     */
    private void fillSubmissionNode(Submission submission, Node submissionNode) throws RepositoryException {
        setPropertyIfNotExist(submissionNode, "created", Calendar.getInstance());
        setPropertyIfNotExist(submissionNode, "fileUri", submission.getFileUri());
        submissionNode.setProperty("original_locale", submission.getOriginalLocale());
        submissionNode.setProperty("target_locale", submission.getTargetLocale());
        submissionNode.setProperty("configType", submission.getConfigType().name());
        submissionNode.setProperty("jcrTitle", submission.getJcrTitle());
        submissionNode.setProperty("sourcePath", submission.getSourcePath());
        submissionNode.setProperty("submitterId", submission.getSubmitterId());
        submissionNode.setProperty("state", submission.getState().name());
        submissionNode.setProperty("updated", Calendar.getInstance());
        submissionNode.setProperty("progress", submission.getProgress().doubleValue());
        submissionNode.setProperty("word_count", submission.getWordCount().intValue());
        submissionNode.setProperty("revision", submission.getRevision());
        submissionNode.setProperty("submitted", submission.getSubmitted().transform(toCalendar()).orNull());
        submissionNode.setProperty("applied", submission.getApplied().transform(toCalendar()).orNull());
        // Passing a String array stores lockedProperties as a multi-valued property, even when the
        // list is empty.
        submissionNode.setProperty("lockedProperties", submission.getLockedProperties().toArray(new String[submission.getLockedProperties().size()]));
        submissionNode.setProperty("namespace", submission.getNamespace());
    }

    /**
     * JcrUtil.setProperty picks the property type from the value's Java class, so created becomes
     * a date and fileUri a string.
     */
    private static void setPropertyIfNotExist(Node node, String propertyName, Object propertyValue) throws RepositoryException {
        if (!node.hasProperty(propertyName)) {
            JcrUtil.setProperty(node, propertyName, propertyValue);
        }
    }

    @Override
    public SubmissionOperationResult removeByFileUriAndTargetLocale(String fileUri, String locale) {
        try (SessionHolder session = logIn()) {
            return removeSubmissionByFileUriAndTargetLocale(fileUri, locale, session.get());
        } catch (RepositoryException e) {
            LOGGER.error("Couldn't remove submission with file URI : {}", fileUri);
            return SubmissionOperationResult.fail(e);
        }
    }

    /**
     * The template sets no limit or offset, so every node matching the URI and locale is removed
     * along with its subtree. The save runs even when nothing matched, and that case also reports
     * success.
     */
    private SubmissionOperationResult removeSubmissionByFileUriAndTargetLocale(String fileUri, String locale, Session session) {
        try {

            QueryTemplate template = newQueryTemplate(); // select buildup
            template.addEqualCondition("fileUri", fileUri); // where buildup
            template.addEqualCondition("target_locale", locale); // where buildup

            Workspace workspace = session.getWorkspace();
            QueryManager queryManager = workspace.getQueryManager();

            Query query = queryManager.createQuery(template.getSql2QueryStatement(), Query.JCR_SQL2);
            QueryResult queryResult = query.execute();

            NodeIterator nodes = queryResult.getNodes();
            while (nodes.hasNext()) {
                Node node = nodes.nextNode();
                node.remove();
            }
            session.save();
            return SubmissionOperationResult.success();
        } catch (RepositoryException e) {
            // Unlike saveSubmission, this failure path writes no log entry.
            return SubmissionOperationResult.fail(e);
        }
    }

    private SessionHolder logIn() throws RepositoryException {
        // With a null sub-service name and a null workspace, Sling logs in as the service user
        // mapped to this bundle, in the default workspace.
        return new SessionHolder(repository.loginService(null, null));
    }

    /**
     * Called by the component runtime to set the reference field.
     */
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only if the repository being unbound is the current one, so a
        // replacement bound before the old one is unbound is kept.
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindFileUriGenerator(FileUriGenerator fileUriGenerator) {
        this.fileUriGenerator = fileUriGenerator;
    }

    protected void unbindFileUriGenerator(FileUriGenerator generator) {
        if (fileUriGenerator == generator) {
            fileUriGenerator = null;
        }
    }

    /**
     * Lets try-with-resources log out the session; close declares no checked exception, so the
     * surrounding catch blocks only need to handle RepositoryException.
     */
    private static final class SessionHolder implements AutoCloseable {
        private final Session session;

        private SessionHolder(Session session) {
            this.session = session;
        }

        public Session get() {
            return session;
        }

        @Override
        public void close() {
            session.logout();
        }

    }

}
