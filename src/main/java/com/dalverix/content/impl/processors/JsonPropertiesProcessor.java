/*
 * Repairs string properties in a content tree whose values are JSON objects or arrays that arrived
 * HTML-escaped. doProcessing adapts the resource to a JCR node and walks it depth first, handling
 * each node's own properties before its children. Each string, non-protected property is passed
 * value by value through unescapeIfJson, which keeps the unescaped text only when it parses as a
 * JSON object or array. A RepositoryException ends the whole walk and is logged against the target
 * path.
 */
package com.dalverix.content.impl.processors;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;

/**
 * HTML-escaped inner JSON parser fixer.
 */
@Service
@Component(label = "Dalverix - JSON Properties Processor",
    description = "Fixes HTML escaping in JSON made by Dalverix parsers in TMS",
    metatype = true
)
public class JsonPropertiesProcessor extends BaseLanguageCopyProcessor {
	
	@Override
	protected void doProcessing(Resource targetResource, String targetLanguage) {
		Node node = targetResource.adaptTo(Node.class);
		try {
			unescapePropertiesRecursively(node);
		} catch (RepositoryException e) {
			LOGGER.error("Failed to fix JSON escaping for path=\"{}\"", targetResource.getPath(), e);
		}
	}

	private void unescapePropertiesRecursively(Node node) throws RepositoryException {
		LOGGER.trace("Start processing of node path=\"{}\"", node.getPath());
		processNodeProperties(node);
		
		// Recursion reaches every descendant, not only the first level, so a deep component tree
		// is fully processed.
		NodeIterator it = node.getNodes();
		while (it.hasNext()) {
			unescapePropertiesRecursively(it.nextNode());
		}
	}

	private void processNodeProperties(Node node) throws RepositoryException {
		PropertyIterator it = node.getProperties();
		while (it.hasNext()) {
			Property property = it.nextProperty();
			if (propertyMayBeProcessed(property)) {
				processProperty(property);
			}
		}
	}

	/**
	 * Only STRING-typed properties are checked, so binary, date, reference and other types are
	 * left as they are.
	 */
	private static boolean propertyMayBeProcessed(Property property) throws RepositoryException {
		return property.getType() == PropertyType.STRING
				&& !property.getDefinition().isProtected(); // protected properties may not be changed
	}

	private void processProperty(Property property) throws RepositoryException {
		if (property.isMultiple()) {
			// Values are unescaped one by one and written back as a new array in the same order,
			// even when none of them changed.
			List<String> processed = new ArrayList<String>(property.getValues().length);
			for (Value value : property.getValues()) {
				String processedValue = unescapeIfJson(value.getString(), property.getName());
				processed.add(processedValue);
			}
			property.setValue(processed.toArray(new String[processed.size()]));
		} else {
			// Single values are always written back; when the text is not JSON the write stores
			// the original string unchanged.
			property.setValue(unescapeIfJson(property.getString(), property.getName()));
		}
	}

	/**
	 * Returns the unescaped text only when it parses as a JSON object or array. Example:
	 * "{&quot;a&quot;:1}" becomes {"a":1}. Text that is not JSON, or an escaped primitive, keeps
	 * the original escaping.
	 */
	private String unescapeIfJson(String originalString, String name) {
		String unescaped = StringEscapeUtils.unescapeHtml(originalString);
		try {
			// Text that does not parse throws JsonSyntaxException and falls through to the final
			// return of the original string.
			JsonElement element = new JsonParser().parse(unescaped);
			if (element.isJsonObject() || element.isJsonArray()) {
				LOGGER.debug("Unescaped JSON value of property=\"{}\"", name);
				return unescaped;
			}
			LOGGER.trace("Skipped value of property=\"{}\": either a primitive or null", name);
		} catch (JsonSyntaxException e) {
			LOGGER.trace("Skipped value of pproperty=\"{}\": not a JSON", name);
		}
		return originalString;
	}

}
