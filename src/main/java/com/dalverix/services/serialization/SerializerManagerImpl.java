/*
 * An OSGi service that picks a serializer for a resource according to the submission's config
 * type. getSerializer chooses a factory and immediately asks it for an instance, so every call
 * builds a new factory and a new serializer. Media files, digital assets, dictionaries and tags
 * get dedicated factories, and every other type falls through to content handling. There, cq:Page
 * resources go to the revision-based factory when the submission names a revision and to the page
 * factory otherwise, while any other resource goes to the node factory. The two referenced
 * services are set through the bind and unbind methods and passed into each factory.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.Serializer;
import com.dalverix.services.SerializerManager;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;

@Service
@Component
public class SerializerManagerImpl implements SerializerManager {

    @Reference
    private PropertiesFilterStorage propertiesFilterStorage;
    @Reference
    private TranslatableContentConfigurationsService translatableContentConfigurationsService;

    @Override
    public Serializer getSerializer(Resource resource, Submission submission) throws DalverixException {
        return getFactory(resource, submission).getInstance();
    }

    private SerializerFactory getFactory(Resource resource, Submission submission) {
        DalverixSiteConfigType type = submission.getConfigType();
        // Switching on a null config type throws NullPointerException before any case is tried.
        switch (type) {
            case MEDIA_FILE:
                return new MediaFileSerializerFactory(resource);
            case DIGITAL_ASSET:
                return new DigitalAssetSerializerFactory(resource, this.propertiesFilterStorage,
                                                         this.translatableContentConfigurationsService, submission);
            case DICTIONARY:
                return new DictionarySerializerFactory(resource, this.translatableContentConfigurationsService, submission);
            case TAG:
                return new TagSerializerFactory(resource,
                                                this.propertiesFilterStorage,
                                                this.translatableContentConfigurationsService,
                                                submission);
            // Any config type not listed above is treated as ordinary content and routed by
            // resource type.
            default:
                return createFactoryForContent(resource, submission);
        }
    }

    private SerializerFactory createFactoryForContent(Resource resource, Submission submission) {
        // Only resources whose type matches cq:Page take the page route; all others are serialized
        // as plain nodes.
        if (resource.isResourceType("cq:Page")) {
            return getPageSerializerFactory(resource, submission);
        } else {
            return new NodeSerializerFactory(resource, submission,
                                             this.propertiesFilterStorage,
                                             this.translatableContentConfigurationsService);
        }
    }

    private SerializerFactory getPageSerializerFactory(Resource resource, Submission submission) {
        // Any non-null revision, whatever its value, selects the revision-based factory, which
        // then fails if no revision with that id exists.
        if (submission.getRevision() != null) {
            return new RevisionBasedContentSerializerFactory(resource, submission, this.propertiesFilterStorage,
                                                             this.translatableContentConfigurationsService);
        } else {
            return new PageSerializerFactory(resource, submission, this.propertiesFilterStorage,
                                             this.translatableContentConfigurationsService);
        }
    }

    /**
     * The framework calls this when the service becomes available; the factories read the field at
     * creation time.
     */
    protected void bindPropertiesFilterStorage(PropertiesFilterStorage propertiesFilterStorage) {
        this.propertiesFilterStorage = propertiesFilterStorage;
    }

    /**
     * The field is cleared only when the reference being removed is the one currently held, so a
     * late unbind of a replaced instance does not wipe out a newer binding.
     */
    protected void unbindPropertiesFilterStorage(PropertiesFilterStorage propertiesFilterStorage) {
        if (this.propertiesFilterStorage == propertiesFilterStorage) {
            this.propertiesFilterStorage = null;
        }
    }

    protected void bindTranslatableContentConfigurationsService(
        TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    /**
     * Uses the same identity check as unbindPropertiesFilterStorage, for the same reason.
     */
    protected void unbindTranslatableContentConfigurationsService(
        TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        if (this.translatableContentConfigurationsService == translatableContentConfigurationsService) {
            this.translatableContentConfigurationsService = null;
        }
    }
}
