package com.dalverix.services;

import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.exception.DalverixRepositoryException;

import java.io.File;
import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;

/**
 * Produces the file to upload for a submission: its source path is serialized by the serializer
 * that the SerializerManager picks for it.
 */
@Service(SubmissionFileLoaderService.class)
@Component
public class SubmissionFileLoaderService {

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    private SerializerManager serializerManager;

    /**
     * The source is read with the service resolver, which is closed once the file is written. A
     * missing source resolves to a NonExistingResource, which the serializers reject.
     */
    public File getFile(Submission submission) throws DalverixException {
        ResourceResolver resolver;
        try {
            resolver = resourceResolverFactory.getServiceResourceResolver(new HashMap<String, Object>());
        } catch (LoginException e) {
            throw new DalverixRepositoryException("Could not open a resource resolver to serialize " + submission.getSourcePath(), e);
        }
        try {
            Resource resource = resolver.resolve(submission.getSourcePath());
            return serializerManager.getSerializer(resource, submission).getFileForTranslation();
        } finally {
            resolver.close();
        }
    }

    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory factory) {
        if (resourceResolverFactory == factory) {
            resourceResolverFactory = null;
        }
    }

    protected void bindSerializerManager(SerializerManager serializerManager) {
        this.serializerManager = serializerManager;
    }

    protected void unbindSerializerManager(SerializerManager manager) {
        if (serializerManager == manager) {
            serializerManager = null;
        }
    }
}
