/*
 * Finds translatable dictionaries in the repository and prepares them for translation.
 * loadDictionaries queries every node carrying mix:language with a jcr:language property, groups
 * the hits by parent path, and keeps at most one DictionaryInfo per dictionary whose matching
 * DICTIONARY site config names that branch's language as source. submitDictionary checks the
 * config and source locale, ensures a branch for each accepted target, copies source entries
 * missing from it with an empty message, saves after each target, then creates or resets one NEW
 * submission per target. Both flows look up the config by the dictionary root path through the
 * site config service.
 */
package com.dalverix.workflow.manager;

import com.day.cq.commons.jcr.JcrUtil;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.services.submission.SubmissionOperationResult;
import com.dalverix.translation.model.Dictionary;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;
import com.dalverix.workflow.domain.DictionaryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DictionaryManager.class)
public class DictionaryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DictionaryManager.class);

    /**
     * Matches every node of mixin type mix:language that has a jcr:language property anywhere in
     * the workspace; each hit is one language branch whose parent is taken as the dictionary root.
     */
    private static final String SEARCH_DICTIONARIES_QUERY = "//element(*, mix:language)[@jcr:language]";
    /**
     * Property blanked on each copied entry, so the target branch receives the entry's structure
     * with an empty message.
     */
    private static final String MESSAGE_PROP = "sling:message";

    @Reference
    private DalverixSiteConfigService siteConfigService;
    @Reference
    private SubmissionDao submissionDao;

    /**
     * Runs the given string as an XPath query in the session's workspace and returns the matching
     * nodes.
     */
    private static NodeIterator executeXpathQuery(Session session, String query) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();
        QueryResult result = qm.createQuery(query, Query.XPATH).execute();
        return result.getNodes();
    }

    /**
     * Any failure is logged and rethrown as DalverixException, so the dictionary counts as failed.
     * Only the locales returned by siteConfig.filterOutCqLocales get branches and submissions.
     */
    public Collection<Submission> submitDictionary(Session session, Collection<String> languages, String dictionaryPath, String sourceLanguage) throws DalverixException {
        LOGGER.info("Dictionary was submitted for translation. dictionaryPath=\"{}\", languages=[{}]", dictionaryPath, languages);
        try {
            //we require source dictionary for submission so root dictionary should exist and node should be a language source node
            Node dictionaryRoot = session.getNode(dictionaryPath);

            // The source branch must exist; without it the copy step fails and this method throws.
            Node sourceLanguageNode = new Dictionary(dictionaryRoot).getBranchForLanguage(sourceLanguage);

            // The config is looked up by the dictionary root path, not by the source branch path.
            DalverixSiteConfig siteConfig = findMatchingConfig(dictionaryRoot);
            if (siteConfig == null) {
                LOGGER.error("Dalverix Site Config is missing for sourcePath=\"{}\"", dictionaryRoot.getPath());
                throw new DalverixException("No site config");
            }
            // Case-insensitive, so "en" and "EN" both pass, while the branch lookup above used
            // sourceLanguage exactly as given.
            if (!siteConfig.getSourceLocale().getLocale().equalsIgnoreCase(sourceLanguage)) {
                LOGGER.error("sourceLanguage=\"{}\" does not equal to dalverix config locale=\"{}\"", sourceLanguage, siteConfig.getSourceLocale().getLocale());
                throw new DalverixException("Source locales are not equal");
            }
            LOGGER.info("Using configName=\"{}\" for translation of dictionaryPath=\"{}\"", siteConfig.getConfigName(), dictionaryPath);

            Collection<String> targetLanguages = siteConfig.filterOutCqLocales(languages);

            for (String targetLanguage : targetLanguages) {
                //look for a target language node
                Node languageBranchNode = createLanguageBranch(dictionaryRoot, targetLanguage);

                LOGGER.debug("Replacing entries under translation for targetLanguage=\"{}\"", targetLanguage);

                copyEntriesToTargetBranch(sourceLanguageNode, languageBranchNode);
                // Saving inside the loop persists each target branch before the next is built; if
                // a later target fails, branches already saved stay in the repository while the
                // method still throws.
                session.save();
            }
            // Submissions are keyed by the source branch path, not by the dictionary root path.
            return saveSubmissions(sourceLanguageNode, sourceLanguage, targetLanguages);
        } catch (Exception ex) {
            LOGGER.error("Failed to submit dictionaryPath=\"" + dictionaryPath + "\" for translation", ex);
            throw new DalverixException("Failed to submit dictionary " + dictionaryPath + " for translation", ex);
        }
    }

    private Collection<Submission> saveSubmissions(Node sourceNode, String sourceLanguage, Collection<String> targetLanguages) throws RepositoryException {
        // Sized for every target, but the result can be shorter because submissions whose save
        // reports not saved are left out.
        Collection<Submission> result = new ArrayList<Submission>(targetLanguages.size());
        // The title name is the source branch's grandparent: for /apps/site/i18n/en the parent
        // i18n is the dictionary root, so the name is site and the title becomes "Dictionary:
        // Site".
        final String dictionaryName = sourceNode.getParent().getParent().getName();

        for (String cqLocale : targetLanguages) {
            // Whatever submission the DAO returns for this type, source path and locale is
            // overwritten with NEW state, zero word count and zero progress, so a resubmission
            // restarts its tracking.
            Submission submission = submissionDao.getExistingOrCreateNew(DalverixSiteConfigType.DICTIONARY,
                    sourceNode.getPath(), cqLocale);
            submission.setConfigType(DalverixSiteConfigType.DICTIONARY.name());
            submission.setJcrTitle("Dictionary: " + StringUtils.capitalize(dictionaryName));
            submission.setOriginalLocale(sourceLanguage);
            submission.setState(Submission.State.NEW);
            submission.setWordCount(0);
            submission.setProgress(0.0D);

            SubmissionOperationResult submissionOperationResult = submissionDao.save(submission);
            // A submission that is not saved is dropped from the result without raising an
            // exception.
            if (submissionOperationResult.isSaved()) {
                result.add(submission);
            }
        }
        return result;
    }

    /**
     * Returns the branch the Dictionary helper finds for the language, or adds a sling:Folder
     * child named after the language and tagged with mix:language and jcr:language, so the
     * dictionaries query and later lookups find it; persistence is left to the caller's
     * session.save().
     */
    private static Node createLanguageBranch(Node dictionaryRoot, String targetLanguage) throws RepositoryException {
        Node languageBranch = new Dictionary(dictionaryRoot).getBranchForLanguage(targetLanguage);
        if (languageBranch == null) {
            Node dictionaryLanguageBranch = dictionaryRoot.addNode(targetLanguage, "sling:Folder");
            dictionaryLanguageBranch.addMixin("mix:language");
            dictionaryLanguageBranch.setProperty("jcr:language", targetLanguage);
            LOGGER.debug("Created language node for targetLanguage=\"{}\" under dictionaryPath=\"{}\"", targetLanguage, dictionaryRoot.getPath());
            return dictionaryLanguageBranch;
        }
        return languageBranch;
    }

    private static void copyEntriesToTargetBranch(Node sourceLanguageNode, Node languageBranchNode) throws RepositoryException {
        NodeIterator nodesToTranslate = sourceLanguageNode.getNodes();
        while (nodesToTranslate.hasNext()) {
            //copy each dictionary node into target language branch if it does not exist.
            Node sourceDictionaryNode = nodesToTranslate.nextNode();
            // Null entries and entries whose name already exists in the target branch are skipped,
            // so existing target entries and their messages are never overwritten.
            if (sourceDictionaryNode == null || languageBranchNode.hasNode(sourceDictionaryNode.getName())) {
                continue;
            }
            // JcrUtil.copy copies the entry under the same name into the target branch, after
            // which its message is set to an empty string.
            Node targetItemNode = JcrUtil.copy(sourceDictionaryNode, languageBranchNode, sourceDictionaryNode.getName());
            targetItemNode.setProperty(MESSAGE_PROP, "");
        }
    }

    public Collection<DictionaryInfo> loadDictionaries(Session session) throws RepositoryException {
        // Keyed by dictionary root path, so each dictionary appears at most once although the
        // query returns one hit per language branch.
        Map<String, DictionaryInfo> dictionaries = new HashMap<String, DictionaryInfo>();
        NodeIterator nodes = executeXpathQuery(session, SEARCH_DICTIONARIES_QUERY);
        while (nodes.hasNext()) {
            Node dictionaryLanguageNode = nodes.nextNode();
            String dictionaryPath = dictionaryLanguageNode.getParent().getPath();
            // A root path is tried again on later branches while nothing is stored for it; e.g. if
            // its de branch comes first and fails the source check, its en branch can still
            // register the dictionary.
            if (!dictionaries.containsKey(dictionaryPath)) {
                LOGGER.trace("Processing dictionary dictionaryPath=\"{}\"", dictionaryPath);
                DictionaryInfo dictionary = loadDictionary(dictionaryLanguageNode);
                if (dictionary != null) {
                    dictionaries.put(dictionaryPath, dictionary);
                }
            }
        }
        // The returned order follows the HashMap and is not defined.
        return new ArrayList<DictionaryInfo>(dictionaries.values());
    }

    private DictionaryInfo loadDictionary(Node dictionaryLanguageNode) throws RepositoryException {
        DictionaryInfo dictionary = null;
        Node rootDictionaryNode = dictionaryLanguageNode.getParent();
        DictionaryDalverixSiteConfig config = findMatchingConfig(rootDictionaryNode);
        // A config without a source locale is skipped just like a missing config.
        if (config != null && config.getSourceLocale() != null) {
            String configSourceLocale = config.getSourceLocale().getLocale();
            // Exact, case-sensitive match, so a branch tagged "EN" against a config locale "en" is
            // skipped.
            if (isPropertyEqual(dictionaryLanguageNode, "jcr:language", configSourceLocale)) {
                dictionary = new DictionaryInfo(rootDictionaryNode, config);
            } else {
                LOGGER.debug("Skipping dictionaryPath=\"{}\", it does not contain source locale sourceLanguage=\"{}\"", rootDictionaryNode.getPath(), configSourceLocale);
            }
        } else {
            LOGGER.debug("Skipping dictionaryPath=\"{}\", no matching config with a source locale found.", rootDictionaryNode.getPath());
        }
        return dictionary;
    }

    /**
     * Both callers pass the dictionary root. Returns null when no config matches. The cast expects
     * every DICTIONARY config to be a DictionaryDalverixSiteConfig.
     */
    private DictionaryDalverixSiteConfig findMatchingConfig(Node dictionaryRoot) throws RepositoryException {
        return (DictionaryDalverixSiteConfig) siteConfigService.findBySourcePath(dictionaryRoot.getSession(), dictionaryRoot.getPath(), DalverixSiteConfigType.DICTIONARY);
    }

    private static boolean isPropertyEqual(Node node, String property, String expected) throws RepositoryException {
        // Returns false when the property is missing instead of throwing.
        return node.hasProperty(property) && node.getProperty(property).getString().equals(expected);
    }

    /**
     * Injection hooks for the component runtime; each unbind clears its field only when the
     * departing service is the one currently held.
     */
    protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    protected void unbindSiteConfigService(DalverixSiteConfigService service) {
        if (this.siteConfigService == service) {
            this.siteConfigService = null;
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
}
