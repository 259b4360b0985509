/*
 * Serializes a page as it stood at the revision named by the submission. getInstance loads every
 * revision of the submission's source path through PageManager and picks the one whose id equals
 * the submission's revision. It resolves that revision's frozen version node to a resource and
 * builds a PageSerializer over it. The filter and property handler come from
 * PropertiesFilterStorage exactly as for live pages. Paths are mapped by a
 * RevisionRelativePathResolver rooted at the frozen node instead of the inherited resolver. A
 * missing revision or a repository error ends in DalverixSerializeException.
 */
package com.dalverix.services.serialization;

import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.Revision;
import com.day.cq.wcm.api.WCMException;
import com.google.common.base.Optional;
import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.Serializer;
import com.dalverix.services.DalverixSerializeException;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.util.Collection;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

class RevisionBasedContentSerializerFactory extends CommonSerializerFactory implements SerializerFactory {

    /**
     * The live page resource, used here only for its resource resolver.
     */
    private final Resource sourcePage;
    /**
     * Taken from the submission; revisions are looked up by this path, not by the resource's own
     * path.
     */
    private final String sourcePath;
    private final PropertiesFilterStorage propertiesFilterStorage;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    RevisionBasedContentSerializerFactory(Resource resource,
                                          Submission submission,
                                          PropertiesFilterStorage propertiesFilterStorage,
                                          TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        super(submission);

        this.propertiesFilterStorage = propertiesFilterStorage;
        this.sourcePath = submission.getSourcePath();
        this.sourcePage = resource;
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    /**
     * Converts the revision into a resource at its frozen node's path, through the live page's
     * resolver; a repository error while reading the version becomes DalverixSerializeException,
     * with the requested revision in the message.
     */
    private Resource getRevisionResource(Revision revision) throws DalverixSerializeException {
        try {
            String revisionFrozenNodePath = revision.getVersion().getFrozenNode().getPath();
            ResourceResolver resourceResolver = sourcePage.getResourceResolver();
            return resourceResolver.resolve(revisionFrozenNodePath);
        } catch (RepositoryException e) {
            throw new DalverixSerializeException(String.format("Revision %s can't be found", getSubmission().getRevision()), e);
        }
    }

    /**
     * A linear scan where the first id equal to the submission's revision wins. For example, with
     * ids r1 and r2 and a submission revision of r2, the second revision is returned; with no
     * match, the result is absent.
     */
    private Optional<Revision> getSubmissionRevision(Collection<Revision> revisions) {
        for (Revision revision : revisions) {
            if (revision.getId().equals(getSubmission().getRevision())) {
                return Optional.of(revision);
            }
        }
        return Optional.absent();
    }

    /**
     * A WCMException from PageManager is wrapped with the source path in the message.
     */
    private Collection<Revision> getRevisions() throws DalverixSerializeException {
        PageManager pageManager = sourcePage.getResourceResolver().adaptTo(PageManager.class);
        try {
            return pageManager.getRevisions(sourcePath, null);
        } catch (WCMException e) {
            throw new DalverixSerializeException("Failed to load revisions for " + sourcePath, e);
        }
    }

    /**
     * Adapts the session again on each call; getInstance calls this once per serializer.
     */
    private Filter getFilter() throws DalverixException {
        ResourceResolver resourceResolver = this.sourcePage.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        return this.propertiesFilterStorage.getPageContentFilter(session);
    }

    private PropertyHandler getPropertyHandler() throws DalverixException {
        ResourceResolver resourceResolver = this.sourcePage.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        return this.propertiesFilterStorage.getPageContentPropertyHandler(session);
    }

    /**
     * The frozen node's path becomes the prefix that is replaced by jcr:content/, so property
     * paths inside the version line up with those of the live page.
     */
    private RelativePathResolver getRelativePathResolver(Resource revisionResource) {
        return new RevisionRelativePathResolver(revisionResource.getPath());
    }

    @Override
    public Serializer getInstance() throws DalverixException {
        Collection<Revision> revisions = getRevisions();
        Optional<Revision> optionalRevision = getSubmissionRevision(revisions);
        // An absent revision skips the filter and handler lookups entirely and goes straight to
        // the exception below.
        if (optionalRevision.isPresent()) {
            Revision revision = optionalRevision.get();
            Resource resource = getRevisionResource(revision);
            Filter filter = getFilter();
            PropertyHandler propertyHandler = getPropertyHandler();
            return new PageSerializer(resource,
                                      filter,
                                      propertyHandler,
                                      getRelativePathResolver(resource),
                                      this.translatableContentConfigurationsService);
        }
        throw new DalverixSerializeException("Could not find revision " + getSubmission().getRevision());
    }
}
