/*
 * Walks a JCR node tree and turns each jcr:title or jcr:description property into a TEXT FileEntry
 * keyed by its path relative to the serialized resource. extractEntriesFromNode takes the node's
 * own properties first and then recurses into each child, so entries come out in depth-first
 * pre-order. Every other property, at any depth, is skipped. Filtering, the property handler and
 * relative paths come from the inherited CommonContentSerializer.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.configuration.mapping.model.ParserType;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.Resource;

class TagSerializer extends CommonContentSerializer {

	/**
	 * Exact-name matches only; any other property name, whether namespaced or not, is never
	 * serialized.
	 */
	private static final List<String> translatableProperties = Arrays.asList("jcr:description", "jcr:title");

	TagSerializer(Resource resource, Filter filter, PropertyHandler propertyHandler,
			RelativePathResolver relativePathResolver, TranslatableContentConfigurationsService translatableContentConfigurationsService) {
		super(resource, filter, propertyHandler, relativePathResolver, translatableContentConfigurationsService);
	}

	@Override
	protected Collection<FileEntry> extractEntriesFromNode(Node node) throws RepositoryException {
		Collection<FileEntry> entries = new ArrayList<>(extractEntriesFromNodeProperties(node));

		NodeIterator childNodes = node.getNodes();
		while (childNodes.hasNext()) {
			// Recursion has no depth limit, so the call stack grows with the depth of the tag
			// tree.
			entries.addAll(extractEntriesFromNode(childNodes.nextNode()));
		}
		return entries;
	}

	@Override
	protected Collection<FileEntry> extractEntriesFromNodeProperties(Node node) throws RepositoryException {
		Collection<FileEntry> entries = new ArrayList<>();

		PropertyIterator properties = node.getProperties();
		while (properties.hasNext()) {
			Property property = properties.nextProperty();
			if (isTranslatable(property)) {
				String relativePath = asRelativePath(property.getPath());
				// JCR getValue throws ValueFormatException for a multi-valued property, which ends
				// the whole walk with that exception.
				String propMessage = property.getValue().getString();
				// Each entry keeps both the relative path and the absolute property path.
				entries.add(new FileEntry(relativePath, propMessage, ParserType.TEXT, property.getPath()));
			}
		}
		return entries;
	}

	private boolean isTranslatable(Property property) throws RepositoryException {
		// A null property counts as not translatable instead of failing.
		return property != null && translatableProperties.contains(property.getName());
	}
}
