/*
 * Turns a dictionary resource into an XML file for translation, one entry per direct child node of
 * the adapted JCR node. getFileForTranslation first calls extractEntries, which reads each child's
 * sling:message property, its relative path, its parser type and a key. It then writes those
 * entries into a temporary ".xml" file through the inherited getTempFile and generateDoc. When no
 * children are found, or when any repository or write step fails, it throws
 * DalverixSerializeException and returns no file.
 */
package com.dalverix.services.serialization;

import com.dalverix.services.DalverixSerializeException;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DictionarySerializer extends BaseSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DictionarySerializer.class);

    /**
     * Optional on each child; when a child lacks it, the child node's own name is used as the
     * message key.
     */
    static final String KEY_PROP = "sling:key";
    /**
     * Required on every child: JCR getProperty throws a RepositoryException for a missing
     * property, which aborts the whole extraction.
     */
    static final String MESSAGE_PROP = "sling:message";

    private final Resource resource;

    DictionarySerializer(Resource resource,
                         RelativePathResolver relativePathResolver,
                         TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        super(relativePathResolver, translatableContentConfigurationsService);
        this.resource = resource;
    }

    @Override
    public File getFileForTranslation() throws DalverixSerializeException {
        Node sourceNode = resource.adaptTo(Node.class);

        List<FileEntry> entries = extractEntries(sourceNode);
        // A node with no children gives an empty list, which is reported as an error instead of
        // producing an empty document.
        if (!entries.isEmpty()) {
            try {
                File file = getTempFile(".xml");
                generateDoc(file, entries);
                return file;
            } catch (Exception ex) {
                LOGGER.error("Serialization of file failed, unable to generate Document for {}", sourceNode);
                throw new DalverixSerializeException("Serialization of file failed", ex);
            }
        } else {
            LOGGER.error("Serialization of file failed, no properties found to serialize");
            throw new DalverixSerializeException("Could not extract any content to translate");
        }
    }

    /**
     * Walks only the direct children, in iterator order, and builds one FileEntry per child. For
     * example, a child named "greeting" with sling:message "Hello" and no sling:key yields the key
     * "greeting" and the value "Hello".
     */
    private List<FileEntry> extractEntries(Node source) throws DalverixSerializeException {
        List<FileEntry> entries = new ArrayList<>();
        try {
            NodeIterator nodes = source.getNodes();
            while (nodes.hasNext()) {
                Node dictionaryMessageNode = nodes.nextNode();
                Property originalMessageProperty = dictionaryMessageNode.getProperty(MESSAGE_PROP);
                // The entry records the path of the message property itself, not of its node,
                // after conversion by the inherited asRelativePath.
                String relativePath = asRelativePath(originalMessageProperty.getPath());
                String propMessage = originalMessageProperty.getValue().getString();
                String parserType = getPropertyHandler().getParserType(originalMessageProperty);
                String messageKey = dictionaryMessageNode.hasProperty(KEY_PROP)
                    ? dictionaryMessageNode.getProperty(KEY_PROP).getString()
                    : dictionaryMessageNode.getName();
                entries.add(new FileEntry(relativePath, propMessage, parserType, messageKey));
            }
            return entries;
        } catch (RepositoryException e) {
            LOGGER.error("Serialization of file failed. Can't get properties for node {}.", source);
            throw new DalverixSerializeException("Serialization of file failed", e);
        }
    }
}
