/*
 * Serializes a non-page content node through CommonContentSerializer, always with
 * PropertyHandler.DEFAULT and the filter it is given. It overrides extractEntriesFromNode so that
 * each node it visits contributes entries for its own properties, through the inherited
 * extractEntriesFromNodeProperties.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;

class NodeSerializer extends CommonContentSerializer {

    NodeSerializer(Resource resource, Filter filter,
                   RelativePathResolver relativePathResolver,
                   TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        // The property handler is fixed here, so callers choose only the filter.
        super(resource, filter, PropertyHandler.DEFAULT, relativePathResolver,
              translatableContentConfigurationsService);
    }

    /**
     * @return entries for all properties of node
     * @throws RepositoryException
     */
    @Override
    protected Collection<FileEntry> extractEntriesFromNode(Node node) throws RepositoryException {
        return extractEntriesFromNodeProperties(node);
    }
}
