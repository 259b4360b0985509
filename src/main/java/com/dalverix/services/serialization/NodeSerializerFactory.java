/*
 * Builds NodeSerializer instances for content resources that are not pages. Each getInstance call
 * adapts the resource's resolver to a JCR Session and loads the path filters from
 * PropertiesFilterStorage with it. It passes those filters to a new NodeSerializer, with the
 * inherited relative path resolver and the stored configuration service. No property handler is
 * fetched, because NodeSerializer fixes its own.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.Serializer;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

class NodeSerializerFactory extends CommonSerializerFactory implements SerializerFactory {

    private final Resource resource;

    private final PropertiesFilterStorage propertiesFilterStorage;
    private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

    NodeSerializerFactory(Resource resource, Submission submission,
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
        // Uses the path filters, whereas the page factories use the page-content filter and
        // handler; storage errors propagate as DalverixException.
        Filter pathFilters = propertiesFilterStorage.getPathFilters(session);
        return new NodeSerializer(this.resource, pathFilters,
                                  getRelativePathResolver(),
                                  this.translatableContentConfigurationsService);
    }
}
