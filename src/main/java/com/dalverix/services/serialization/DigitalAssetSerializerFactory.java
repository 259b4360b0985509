/*
 * Creates DigitalAssetSerializer instances for one asset resource. Each getInstance call adapts
 * the resource's resolver to a JCR Session and reads the asset-metadata filter and property
 * handler from PropertiesFilterStorage with that session. It then passes them to a new serializer,
 * together with the inherited relative path resolver and the stored configuration service. Lookup
 * errors from the storage propagate from getInstance as DalverixException.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.Serializer;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

class DigitalAssetSerializerFactory extends CommonSerializerFactory implements SerializerFactory {

    private final Resource resource;

    private final PropertiesFilterStorage propertiesFilterStorage;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    DigitalAssetSerializerFactory(Resource resource,
                                  PropertiesFilterStorage propertiesFilterStorage,
                                  TranslatableContentConfigurationsService translatableContentConfigurationsService,
                                  Submission submission) {
        super(submission);
        this.resource = resource;
        this.propertiesFilterStorage = propertiesFilterStorage;
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    /**
     * The filter and handler are fetched anew on every call, through the session of the resource's
     * own resolver, so each serializer gets the storage's configuration as it stands when the
     * serializer is created.
     */
    @Override
    public Serializer getInstance() throws DalverixException {
        ResourceResolver resourceResolver = resource.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);
        Filter filter = propertiesFilterStorage.getAssetMetadataFilter(session);
        PropertyHandler propertyHandler = propertiesFilterStorage.getAssetMetadataPropertyHandler(session);
        return new DigitalAssetSerializer(this.resource, filter, propertyHandler,
                getRelativePathResolver(),
                this.translatableContentConfigurationsService);
    }
}
