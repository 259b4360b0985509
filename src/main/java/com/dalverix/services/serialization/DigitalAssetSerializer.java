/*
 * Serializes a digital asset's metadata into an XML file for translation. The constructor adapts
 * the resource to a JCR node once. getFileForTranslation reads that node's jcr:content/metadata
 * child and collects entries from its properties through the inherited
 * extractEntriesFromNodeProperties, using the filter and property handler supplied at
 * construction. It then writes the entries to a temporary ".xml" file with generateDoc. Missing
 * metadata, no matching properties and any other failure all surface as
 * DalverixSerializeException.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.services.DalverixSerializeException;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.io.File;
import java.util.Collection;

import javax.jcr.Node;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DigitalAssetSerializer extends BaseSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigitalAssetSerializer.class);

    private final Node sourceNode;

    DigitalAssetSerializer(Resource resource, Filter filter,
                           PropertyHandler propertyHandler, RelativePathResolver relativePathResolver,
                           TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        super(filter, propertyHandler, relativePathResolver, translatableContentConfigurationsService);
        // Adapted once here, so every call to getFileForTranslation reads the same node.
        this.sourceNode = resource.adaptTo(Node.class);
    }

    @Override
    public File getFileForTranslation() throws DalverixSerializeException {
        try {
            // A relative path from the asset node down to its metadata child.
            Node metaNode = this.sourceNode.getNode("jcr:content/metadata");
            if (metaNode == null) {
                LOGGER.error("Serialization of file failed. Metadata of digital asset is empty");
                throw new DalverixSerializeException("Could not extract any content to translate");
            }

            Collection<FileEntry> entries =
                    extractEntriesFromNodeProperties(metaNode, getFilter(), getPropertyHandler());

            // Properties may exist but all be excluded by the filter or handler, which also leaves
            // this collection empty.
            if (!entries.isEmpty()) {
                File file = getTempFile(".xml");
                generateDoc(file, entries);
                return file;
            } else {
                LOGGER.error("Serialization of file failed, no properties found to serialize");
                throw new DalverixSerializeException("The asset does not contain any content to translate");
            }
        } catch (Exception ex) {
            throw new DalverixSerializeException("Serialization of file failed", ex);
        }
    }
}
