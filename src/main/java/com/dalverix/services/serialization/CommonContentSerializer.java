/*
 * Turns a repository resource into a temporary XML file of translatable entries.
 * getFileForTranslation adapts the resource to a JCR node and collects entries through
 * extractEntriesFromNode. That method takes each node's own properties through the inherited
 * filter and property handler, then descends into every child that is not a cq:Page. The collected
 * entries are then written by the inherited generateDoc into a temp file. Both extraction methods
 * are protected, so a subclass can change what is collected without touching the file handling.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.services.DalverixSerializeException;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes a content resource into an XML file: by default the properties of the node and of
 * all its descendants except child pages, which are submissions of their own.
 */
abstract class CommonContentSerializer extends BaseSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonContentSerializer.class);

    /**
     * The resource to serialize, fixed at construction and read again for every log and exception
     * message.
     */
    private final Resource resource;

    CommonContentSerializer(Resource resource, Filter filter, PropertyHandler propertyHandler,
                            RelativePathResolver relativePathResolver,
                            TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        super(filter, propertyHandler, relativePathResolver, translatableContentConfigurationsService);
        this.resource = resource;
    }

    /**
     * Fails in four ways, each logged and thrown as DalverixSerializeException: the resource does
     * not adapt to a Node, the repository read fails, no entry was extracted, or creating or
     * writing the file throws.
     */
    @Override
    public File getFileForTranslation() throws DalverixSerializeException {
        Node sourceNode = resource.adaptTo(Node.class);
        if (sourceNode == null) {
            LOGGER.error("Serialization of file failed. Resource not found: {}", resource.getPath());
            throw new DalverixSerializeException("Serialization of file failed. Resource not found:" + resource.getPath());
        }

        Collection<FileEntry> entries;
        try {
            entries = extractEntriesFromNode(sourceNode);
        } catch (RepositoryException e) {
            LOGGER.error("Serialization of file failed. Can't get properties for node {}.", resource.getPath());
            throw new DalverixSerializeException("Serialization of file failed", e);
        }

        // An empty collection means there is nothing to translate, so no file is produced rather
        // than an empty document.
        if (entries.isEmpty()) {
            LOGGER.error("Serialization of file failed, no properties found to serialize");
            throw new DalverixSerializeException("Could not extract any content to translate");
        }
        try {
            // getTempFile and generateDoc come from BaseSerializer; the file is handed to the
            // caller and not deleted here.
            File file = getTempFile(".xml");
            generateDoc(file, entries);
            return file;
        } catch (Exception ex) {
            LOGGER.error("Serialization of file failed, unable to generate Document for {}", resource.getPath());
            throw new DalverixSerializeException("Serialization of file failed", ex);
        }
    }

    /**
     * Depth-first and pre-order: a node's own entries come before those of its children, in
     * getNodes order. For jcr:content with child par, which has child text, the result is
     * jcr:content's entries, then par's, then text's. A cq:Page child is skipped together with its
     * whole subtree.
     */
    protected Collection<FileEntry> extractEntriesFromNode(Node node) throws RepositoryException {
        Collection<FileEntry> entries = new ArrayList<>(extractEntriesFromNodeProperties(node));

        NodeIterator childNodes = node.getNodes();
        while (childNodes.hasNext()) {
            Node childNode = childNodes.nextNode();
            if (!childNode.isNodeType("cq:Page")) {
                entries.addAll(extractEntriesFromNode(childNode));
            }
        }
        return entries;
    }

    /**
     * Binds the general extraction to this serializer's own filter and property handler.
     */
    protected Collection<FileEntry> extractEntriesFromNodeProperties(Node node) throws RepositoryException {
        return extractEntriesFromNodeProperties(node, getFilter(), getPropertyHandler());
    }
}
