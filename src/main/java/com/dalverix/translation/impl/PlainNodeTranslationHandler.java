/*
 * Handles content nodes that are not pages, and serves as the fallback for unknown config types.
 * For each target locale it copies the source node's own properties and mixins to the mapped path
 * and saves the session. It then creates or reuses a submission if at least one string property
 * passes the configured property filter. extractNodes separately walks the node tree depth-first
 * and skips excluded subtrees. SubmissionDao and PropertiesFilterStorage are injected references
 * shared by all calls.
 */
package com.dalverix.translation.impl;

import com.day.cq.commons.jcr.JcrUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.exception.DalverixRepositoryException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.services.submission.SubmissionOperationResult;
import com.dalverix.translation.TranslationHandler;
import com.dalverix.translation.TranslationSettings;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.ArrayList;
import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(PlainNodeTranslationHandler.class)
public class PlainNodeTranslationHandler implements TranslationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlainNodeTranslationHandler.class);

    @Reference
    private SubmissionDao submissionDao;
    @Reference
    private PropertiesFilterStorage filterManager;

    @Override
    public Collection<Node> extractNodes(Node rootNode, Collection<String> excluded) throws RepositoryException {
        Collection<Node> nodes = Lists.newArrayList();
        nodes.add(rootNode);
        NodeIterator it = rootNode.getNodes();
        while (it.hasNext()) {
            Node nodeToAdd = it.nextNode();
            if (!excluded.contains(nodeToAdd.getPath())) {
                nodes.addAll(extractNodes(nodeToAdd, excluded));
            }
        }

        return nodes;
    }

    @Override
    public Collection<Submission> copyAndSave(Node source, DalverixSiteConfig siteConfig,
                                              TranslationSettings translationSettings) throws DalverixException {
        Collection<String> targetCqLocaleCodes = translationSettings.getTargetCqLocaleCodes();
        Collection<Submission> result = new ArrayList<Submission>(targetCqLocaleCodes.size());
        try {
            String path = source.getPath();

            for (String cqLocale : targetCqLocaleCodes) {
                String targetPath = siteConfig.mapToTargetPath(path, cqLocale);

                // Only the source node itself is copied, not its children. Properties already on
                // the target are kept, so a rerun does not overwrite them.
                copyNode(source, targetPath);
                // Saved before the filter check, so the copy persists even when no submission is
                // created for this locale.
                source.getSession().save();
                // The check reads the source rather than the copy, so it gives the same answer for
                // every locale in this loop.
                if (needTranslation(source)) {
                    Pair<SubmissionOperationResult, Submission> savedSubmission =
                            saveSubmission(siteConfig, source, cqLocale);
                    if (savedSubmission.getLeft().isSaved()) {
                        result.add(savedSubmission.getRight());
                    }
                } else {
                    LOGGER.warn("Submission was not created. No properties for translation under '{}'.", path);
                }
            }
            return result;
        } catch (RepositoryException e) {
            // A repository error in any locale ends the loop, and copies already saved for earlier
            // locales are not undone here.
            throw new DalverixRepositoryException(e);
        }
    }

    /**
     * Reuses any existing submission for the same config type, path and locale, and resets it to
     * NEW with zero word count and progress.
     */
    private Pair<SubmissionOperationResult, Submission> saveSubmission(DalverixSiteConfig siteConfig, Node source, String cqLocale)
            throws DalverixException {
        try {
            Submission newSubmission = submissionDao.getExistingOrCreateNew(siteConfig.getConfigType(), source.getPath(), cqLocale);
            // The title is the full source path, whereas the asset handler uses the bare node
            // name.
            newSubmission.setJcrTitle(source.getPath());
            newSubmission.setOriginalLocale(siteConfig.getSourceLocale().getLocale());
            newSubmission.setConfigType(siteConfig.getConfigType().name());
            newSubmission.setState(Submission.State.NEW);
            newSubmission.setWordCount(0);
            newSubmission.setProgress(0.0);

            return Pair.of(submissionDao.save(newSubmission), newSubmission);
        } catch (RepositoryException e) {
            throw new DalverixException(e);
        }
    }

    private void copyNode(Node source, String targetPath) throws RepositoryException {
        // Returns the node at targetPath, creating it with the source's primary type if it is
        // absent.
        Node target = JcrUtil.createPath(targetPath, source.getPrimaryNodeType().getName(), source.getSession());
        PropertyIterator it = source.getProperties();
        while (it.hasNext()) {
            Property sourceProperty = it.nextProperty();
            // Protected properties are skipped, and a property the target already has is never
            // overwritten. Multi-valued properties go through getValues so they stay multi-valued.
            if (!target.hasProperty(sourceProperty.getName()) && !sourceProperty.getDefinition().isProtected()) {
                if (sourceProperty.isMultiple()) {
                    target.setProperty(sourceProperty.getName(), sourceProperty.getValues());
                } else {
                    target.setProperty(sourceProperty.getName(), sourceProperty.getValue());
                }
            }
        }
        for (NodeType mixin : source.getMixinNodeTypes()) {
            target.addMixin(mixin.getName());
        }
    }

    /**
     * Returns true as soon as one STRING property of the source node is accepted by the session's
     * path filters. Child nodes are not examined, and a node with only non-string properties
     * yields false.
     */
    private boolean needTranslation(Node source) throws DalverixException {
        try {
            Filter filter = filterManager.getPathFilters(source.getSession());
            PropertyIterator it = source.getProperties();

            while (it.hasNext()) {
                Property property = it.nextProperty();
                if (property.getType() == PropertyType.STRING && filter.accept(property)) {
                    return true;
                }
            }
            return false;
        } catch (RepositoryException e) {
            throw new DalverixException(e);
        }
    }

    /**
     * Sets the same field as bindSubmissionDao, without going through OSGi binding.
     */
    @VisibleForTesting
    void setSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void bindSubmissionDao(SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(SubmissionDao submissionDao) {
        if (this.submissionDao == submissionDao) {
            this.submissionDao = null;
        }
    }

    protected void bindFilterManager(PropertiesFilterStorage filterManager) {
        this.filterManager = filterManager;
    }

    protected void unbindFilterManager(PropertiesFilterStorage pathFilterManager) {
        if (this.filterManager == pathFilterManager) {
            this.filterManager = null;
        }
    }
}
