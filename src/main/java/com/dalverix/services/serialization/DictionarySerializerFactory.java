/*
 * Builds DictionarySerializer instances for one resource. Each getInstance call creates a new
 * serializer from the stored resource and configuration service, plus the relative path resolver
 * inherited from CommonSerializerFactory, whose constructor receives the submission.
 */
package com.dalverix.services.serialization;

import com.dalverix.dto.submission.Submission;
import com.dalverix.services.Serializer;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import org.apache.sling.api.resource.Resource;

class DictionarySerializerFactory extends CommonSerializerFactory implements SerializerFactory {

    private final Resource resource;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    DictionarySerializerFactory(Resource resource,
                                TranslatableContentConfigurationsService translatableContentConfigurationsService,
                                Submission submission) {
        super(submission);
        this.resource = resource;
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    /**
     * No filter or property handler is looked up here, unlike the asset and page factories; the
     * serializer uses the BaseSerializer constructor that takes only the resolver and the service.
     */
    @Override
    public Serializer getInstance() {
        return new DictionarySerializer(this.resource,
                                        getRelativePathResolver(),
                                        this.translatableContentConfigurationsService);
    }
}
