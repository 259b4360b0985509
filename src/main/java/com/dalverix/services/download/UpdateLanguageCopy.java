/*
 * Acts as a download flow step that lets the rest of the chain run first, then writes each
 * translated property into the repository through PropertyWriter, using the JCR session of its
 * resource resolver. It reports whether any property value changed.
 */
package com.dalverix.services.download;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.services.TranslatedProperty;

import java.util.Objects;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

class UpdateLanguageCopy extends AbstractDownloadFlowStep {
    private final ResourceResolver resourceResolver;

    UpdateLanguageCopy(ResourceResolver resourceResolver) {
        this.resourceResolver = Objects.requireNonNull(resourceResolver);
    }

    @Override
    public boolean download(Submission submission, String targetPath, Iterable<TranslatedProperty> properties) throws WCMException, RepositoryException {
        // The next step's result is discarded, so this step's return value reflects only its own
        // writes.
        nextStep().download(submission, targetPath, properties);
        Session session = resourceResolver.adaptTo(Session.class);
        return writeProperties(session, properties);
    }

    private boolean writeProperties(Session session, Iterable<TranslatedProperty> properties) throws RepositoryException {
        PropertyWriter propertyWriter = new PropertyWriter(session);
        boolean modified = false;
        for (TranslatedProperty property : properties) {
            boolean propertyModified = propertyWriter.writeProperty(property.getPath(), property.getValues());
            // Using |= instead of stopping early means every property is still written after the
            // first change.
            modified |= propertyModified;
        }

        return modified;
    }

}
