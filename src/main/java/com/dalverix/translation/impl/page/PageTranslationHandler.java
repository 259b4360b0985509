/*
 * Handles pages for translation: it collects a page tree and, for one source page, makes a
 * language copy and saves a submission for each target locale. copyAndSave first checks, for each
 * locale, whether a revision is needed; none is needed when the source is a live-copy source and
 * the target has a live relationship. All locales that need one share a single revision from the
 * configured provider. Each copy is then made from that revision's frozen node path or, with no
 * revision, from a null path. Submissions are saved last, with the revision id for the locales
 * that have one.
 */
package com.dalverix.translation.impl.page;

import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;
import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.dalverix.content.LanguageCopyManager;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.exception.DalverixException;
import com.dalverix.exception.DalverixRepositoryException;
import com.dalverix.services.submission.SubmissionDao;
import com.dalverix.services.submission.SubmissionOperationResult;
import com.dalverix.translation.TranslationHandler;
import com.dalverix.translation.TranslationSettings;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.resource.api.JcrResourceConstants;

@Component
@Service(PageTranslationHandler.class)
public class PageTranslationHandler implements TranslationHandler {
    @Reference
    private SubmissionDao submissionDao;
    @Reference
    private RevisionProviderFactory revisionProviderFactory;
    @Reference
    private LanguageCopyManager languageCopyManager;
    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * Depth-first, parent before children. The root is always included, even if excluded. Only
     * cq:Page children are descended, and an excluded path prunes that page's whole subtree.
     */
    @Override
    public Collection<Node> extractNodes(final Node rootNode,
            final Collection<String> excluded) throws RepositoryException {
        final Collection<Node> nodes = Lists.newArrayList();
        nodes.add(rootNode);

        for (final NodeIterator it = rootNode.getNodes(); it.hasNext();) {
            final Node node = it.nextNode();
            if (node.isNodeType("cq:Page")
                    && !excluded.contains(node.getPath())) {
                nodes.addAll(extractNodes(node, excluded));
            }
        }
        return nodes;
    }

    @Override
    public Collection<Submission> copyAndSave(final Node source,
            final DalverixSiteConfig siteConfig,
            final TranslationSettings translationSettings)
            throws DalverixException {
        // Copies are created before any submission is saved, so an exception during copying leaves
        // no new submissions saved by this call.
        final RevisionForLocales revision = createLanguageCopies(siteConfig,
                source, translationSettings);
        return saveSubmissionJob(source, translationSettings.getTargetCqLocaleCodes(),
                siteConfig, revision);
    }

    private RevisionForLocales createLanguageCopies(
            final DalverixSiteConfig siteConfig, final Node source,
            final TranslationSettings translationSettings)
            throws DalverixException {
        ResourceResolver resolver = null;
        try {
            // The resolver is built on the caller's JCR session, so copies are made through that
            // session. Closing it leaves that session open.
            resolver = getResourceResolver(source
                    .getSession());
            final String sourcePath = source.getPath();
            final RevisionForLocales revision = createRevision(resolver,
                    siteConfig, sourcePath, translationSettings);
            // A locale whose target path cannot be mapped ends the loop with an exception, after
            // copies for earlier locales have already been made.
            for (final String targetCqLocale : translationSettings.getTargetCqLocaleCodes()) {
                final String targetPath = siteConfig.mapToTargetPath(
                        sourcePath, targetCqLocale);
                final Optional<Revision> revisionForLocale = revision
                        .getRevisionForLocale(targetCqLocale);
                // Null for locales that need no revision, including when the provider gave none.
                final String revisionPath = revisionForLocale.isPresent() ? revisionForLocale
                        .get().getVersion().getFrozenNode().getPath() : null;
                languageCopyManager.createLanguageCopy(resolver,
                        sourcePath, targetPath, targetCqLocale, revisionPath);
            }
            return revision;
        } catch (final WCMException e) {
            throw new DalverixException(e);
        } catch (final RepositoryException e) {
            throw new DalverixRepositoryException(e);
        } finally {
            // Closed on every path, after copying succeeds or fails.
            if (resolver != null) {
                resolver.close();
            }
        }
    }

    /**
     * Every locale's target is checked, but the shared RevisionForLocales asks the provider at
     * most once, on the first locale that needs a revision.
     */
    private RevisionForLocales createRevision(
            final ResourceResolver resolver,
            final DalverixSiteConfig siteConfig, final String sourcePath,
            final TranslationSettings translationSettings)
            throws DalverixConfigException, WCMException {
        final Resource sourceResource = resolver.resolve(sourcePath);
        final RevisionProvider revisionProvider = revisionProviderFactory.createRevisionProvider(sourceResource, translationSettings);
        final RevisionForLocales revision = new RevisionForLocales(revisionProvider);
        for (final String targetCqLocale : translationSettings.getTargetCqLocaleCodes()) {
            final String targetPath = siteConfig.mapToTargetPath(sourcePath,
                    targetCqLocale);
            // Sling's resolve returns a resource even for a missing path.
            final Resource targetResource = resolver.resolve(targetPath);
            if (needRevision(sourceResource, targetResource)) {
                revision.makeRevisionNeededForLocale(targetCqLocale);
            }
        }
        return revision;
    }

    private boolean needRevision(Resource sourceResource, Resource targetResource) {
        return !hasLiveRelationship(sourceResource, targetResource);
    }

    private boolean hasLiveRelationship(Resource sourceResource, Resource targetResource) {
        final LiveRelationshipManager liveRelationshipManager = sourceResource
                .getResourceResolver().adaptTo(LiveRelationshipManager.class);
        // A revision is skipped only when both hold: the source is a live-copy source and the
        // target resource has a live relationship.
        return liveRelationshipManager.isSource(sourceResource) && liveRelationshipManager.hasLiveRelationship(targetResource);
    }

    /**
     * Reuses any existing submission for this path and locale, and resets it to NEW with zero word
     * count and progress. The result holds only submissions the DAO reports as saved, so it can be
     * shorter than the locale list.
     */
    private Collection<Submission> saveSubmissionJob(
            final Node sourceNode,
            final Collection<String> cqLocales,
            final DalverixSiteConfig siteConfig,
            final RevisionForLocales revision) throws DalverixException {
        final Collection<Submission> result = new ArrayList<Submission>(
                cqLocales.size());
        try {
            for (final String cqLocale : cqLocales) {
                final Submission submission = submissionDao
                        .getExistingOrCreateNew(DalverixSiteConfigType.CONTENT,
                                sourceNode.getPath(), cqLocale);
                submission.setConfigType(DalverixSiteConfigType.CONTENT.name());
                // Needs jcr:content with a jcr:title property; if either is missing, JCR throws a
                // RepositoryException, which ends the loop wrapped as DalverixRepositoryException.
                submission.setJcrTitle(sourceNode.getNode("jcr:content")
                        .getProperty("jcr:title").getValue().getString());
                submission.setOriginalLocale(siteConfig.getSourceLocale()
                        .getLocale());
                submission.setState(Submission.State.NEW);
                submission.setWordCount(0);
                submission.setProgress(0.0);
                // Stores the revision id, or null when this locale has no revision.
                submission.setRevision(revision.getRevisionForLocale(cqLocale)
                        .transform(toRevisionId()).orNull());
                final SubmissionOperationResult submissionOperationResult = submissionDao
                        .save(submission);
                if (submissionOperationResult.isSaved()) {
                    result.add(submission);
                }
            }
        } catch (final RepositoryException e) {
            throw new DalverixRepositoryException(e);
        }
        return result;
    }

    private Function<? super Revision, String> toRevisionId() {
        return new Function<Revision, String>() {
            @Override
            public String apply(final Revision input) {
                return input.getId();
            }
        };
    }

    /**
     * Opens a resolver on the given session rather than a new login.
     */
    private ResourceResolver getResourceResolver(final Session session)
            throws DalverixRepositoryException {
        final Map<String, Object> authInfo = new HashMap<String, Object>();
        authInfo.put(JcrResourceConstants.AUTHENTICATION_INFO_SESSION, session);
        try {
            return resolverFactory.getResourceResolver(authInfo);
        } catch (final LoginException e) {
            throw new DalverixRepositoryException(e);
        }
    }

    protected void bindSubmissionDao(final SubmissionDao submissionDao) {
        this.submissionDao = submissionDao;
    }

    protected void unbindSubmissionDao(final SubmissionDao dao) {
        if (submissionDao == dao) {
            submissionDao = null;
        }
    }

    protected void bindRevisionProviderFactory(final RevisionProviderFactory revisionProviderFactory) {
        this.revisionProviderFactory = revisionProviderFactory;
    }

    protected void unbindRevisionProviderFactory(final RevisionProviderFactory factory) {
        if (revisionProviderFactory == factory) {
            revisionProviderFactory = null;
        }
    }

    protected void bindLanguageCopyManager(
            final LanguageCopyManager languageCopyManager) {
        this.languageCopyManager = languageCopyManager;
    }

    protected void unbindLanguageCopyManager(final LanguageCopyManager manager) {
        if (languageCopyManager == manager) {
            languageCopyManager = null;
        }
    }

    protected void bindResolverFactory(
            final ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(final ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            resolverFactory = null;
        }
    }
}
