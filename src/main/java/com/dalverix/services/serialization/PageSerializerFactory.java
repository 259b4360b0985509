/*
 * Creates PageSerializer instances for a page in its current state, the factory chosen when the
 * submission has no revision. Each getInstance call adapts the resource's resolver to a JCR
 * Session and reads the page-content filter and property handler from PropertiesFilterStorage. It
 * passes them to a new PageSerializer, together with the inherited relative path resolver and the
 * stored configuration service. Lookup failures in the storage propagate as DalverixException.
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

class PageSerializerFactory extends CommonSerializerFactory implements SerializerFactory {
    private final Resource resource;

    private final PropertiesFilterStorage propertiesFilterStorage;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    PageSerializerFactory(Resource resource,
                          Submission submission,
                          PropertiesFilterStorage propertiesFilterStorage,
                          TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        super(submission);
        this.resource = resource;
        this.propertiesFilterStorage = propertiesFilterStorage;
        this.translatableContentConfigurationsService = translatableContentConfigurationsService;
    }

    @Override
    public Serializer getInstance() throws DalverixException {
        ResourceResolver resourceResolver = resource.getResourceResolver();
        Session session = resourceResolver.adaptTo(Session.class);

        // These are the same lookups RevisionBasedContentSerializerFactory makes, so a live page
        // and a revision are filtered alike; only the resource and the path resolver differ.
        Filter pageContentFilter = propertiesFilterStorage.getPageContentFilter(session);
        PropertyHandler pageContentPropertyHandler = propertiesFilterStorage.getPageContentPropertyHandler(session);
        return new PageSerializer(this.resource, pageContentFilter, pageContentPropertyHandler,
                                  getRelativePathResolver(),
                                  this.translatableContentConfigurationsService);
    }

}
