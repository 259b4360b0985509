/*
 * Reads the mapping configuration stored as child nodes of one fixed repository node and turns it
 * into filters and parser-type handlers for page content, asset metadata and path exclusions.
 * Children with the fieldConfig resource type become PropertyMapping objects, split into
 * page-content and asset sets by their isPropertyForAsset flag; children with the filter-by-path
 * resource type become regular-expression exclusion patterns. Every public method reads the
 * repository again through the session it is given, and the class keeps no state besides
 * constants. getPropertyMappings is the shared source for both the resource-type filters and the
 * handlers.
 */
package com.dalverix.configuration.mapping.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.configuration.mapping.model.ParserType;
import com.dalverix.configuration.mapping.model.PropertyConfig;
import com.dalverix.configuration.mapping.model.PropertyMapping;
import com.dalverix.configuration.mapping.model.PropertyMappingType;
import com.dalverix.exception.DalverixException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class JcrPropertiesFilterStorage implements PropertiesFilterStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(JcrPropertiesFilterStorage.class);

    /**
     * Every child node of this node is one configuration entry; both mapping and path-filter
     * entries live here side by side.
     */
    private static final String FILTERS_ROOT_PATH = "/content/dalverix/propertyMappings/jcr:content/bodyContent";
    private static final String PATH_FILTER_RESOURCE_TYPE = "dalverix/components/filter-by-path";
    private static final String COMPONENT_FILTER_RESOURCE_TYPE = "dalverix/components/fieldConfig";
    private static final String OPTIONS = "options";
    private static final String RESOURCE_TYPE = "resourceType";
    private static final String PARSER = "parser";
    private static final String GENERIC_REPOSITORY_EXCEPTION_MESSAGE = "Could not read property filters. Check your " +
        "configuration at '/content/dalverix/propertyMappings.html'";


	@Override
	public Filter getPageContentFilter(Session session) throws DalverixException {
        // Keeps the rules grouped by resource type so the filter can combine the "*" rules with
        // the rules of the property's own resource type.
        Map<String, Set<String>> filteringRules = getFilteringRules(session, false);
		return new ResourceTypeFilter(filteringRules);
	}

	@Override
	public Filter getAssetMetadataFilter(Session session) throws DalverixException {
        Map<String, Set<String>> filteringRules = getFilteringRules(session, true);
        Set<String> propertiesToTranslate = new HashSet<String>();
        // Asset metadata ignores resource types, so all sets are unioned: {"a": {"title"}, "b":
        // {"title", "alt"}} gives {"title", "alt"}.
        for (Set<String> properties:filteringRules.values()) {
            propertiesToTranslate.addAll(properties);
        }
        LOGGER.debug("Number of Properties for Asset Translation: {}.", propertiesToTranslate.size());
		return new PropertiesListFilter(propertiesToTranslate);
	}

    /**
     * Produces resource type to property-name sets; parser types are dropped here because filters
     * only need names.
     */
    private Map<String, Set<String>> getFilteringRules(Session session, boolean assetProperties) throws DalverixException {
        Map<String, Set<String>> componentProperties = new HashMap<String, Set<String>>();
        List<PropertyMapping> propertyMappings = getPropertyMappings(session, assetProperties);
        for (PropertyMapping propertyMapping:propertyMappings) {
            // Mappings for the same resource type are merged into one set.
            Set<String> properties = componentProperties.containsKey(propertyMapping.getResourceType())
                    ? componentProperties.get(propertyMapping.getResourceType()) : new HashSet<String>();
            for (PropertyConfig propertyConfig:propertyMapping.getPropertyConfigs()) {
                properties.add(propertyConfig.getProperty());
            }
            componentProperties.put(propertyMapping.getResourceType(), properties);
        }
        return componentProperties;
    }

    private List<PropertyMapping> getPropertyMappings(Session session, boolean assetProperties) throws DalverixException {
        List<PropertyMapping> propertyMappings = new ArrayList<PropertyMapping>();
        try{
            // Unlike getPathFilters, this method does not tolerate a missing root node: getNode
            // throws, and the failure surfaces as a DalverixException.
            Node propertyRootNode = session.getNode(FILTERS_ROOT_PATH);
            // Children are visited in repository order, and entries for which getPropertyMapping
            // returns null are skipped.
            NodeIterator nodes = propertyRootNode.getNodes();
            while (nodes.hasNext()) {
                Node node = nodes.nextNode();
                PropertyMapping propertyMapping = getPropertyMapping(node, assetProperties);
                if (propertyMapping != null) {
                    propertyMappings.add(propertyMapping);
                }
            }
            return propertyMappings;
        } catch (RepositoryException e) {
            throw new DalverixException(GENERIC_REPOSITORY_EXCEPTION_MESSAGE, e);
        }
    }

    private PropertyMapping getPropertyMapping(Node node, boolean assetProperties) throws RepositoryException {
        // Nodes without sling:resourceType read as the empty string, which never equals
        // COMPONENT_FILTER_RESOURCE_TYPE, so they are skipped without a warning.
        String componentResourceType = getProperty(node, "sling:resourceType", "");
        boolean isAssetPropertiesValue = getNodeBooleanValue(node, "isPropertyForAsset");
        PropertyMapping propertyMapping = null;
        // A node whose isPropertyForAsset flag is absent or unreadable counts as false, so it is
        // treated as page content.
        if (componentResourceType.equals(COMPONENT_FILTER_RESOURCE_TYPE) && (isAssetPropertiesValue == assetProperties)) {
            // if resource type or options are not specified, this entry will be ignored
            if (node.hasProperty(RESOURCE_TYPE) && node.hasProperty(OPTIONS)) {
                propertyMapping = new PropertyMapping();
                propertyMapping.setType(isAssetPropertiesValue ? PropertyMappingType.DIGITAL_ASSET : PropertyMappingType.CONTENT);
                propertyMapping.setResourceType(node.getProperty(RESOURCE_TYPE).getString());
                // Each value of the options property becomes one PropertyConfig; empty or
                // unparsable entries return null and are left out, so a mapping may end up with no
                // configs.
                Value[] options = node.getProperty(OPTIONS).getValues();
                for (Value option : options) {
                    PropertyConfig propertyConfig = getPropertyConfig(option);
                    if (propertyConfig != null) {
                        propertyMapping.addPropertyConfig(propertyConfig);
                    }
                }
            }
            else {
                LOGGER.warn("Invalid property mapping component. It does not have property {} or {}", RESOURCE_TYPE, OPTIONS);
            }
        }
        return propertyMapping;
    }

    /**
     * Chooses the format by substring: a value containing "parser" anywhere is read as JSON into
     * PropertyConfig, any other non-empty value is a bare property name. For example "jcr:title"
     * becomes property jcr:title with the HTML parser, while JSON that fails to parse is logged
     * and yields null.
     */
    private PropertyConfig getPropertyConfig(Value option) throws RepositoryException {
        PropertyConfig propertyConfig = null;
        String optionStr = option.getString();
        if (StringUtils.isEmpty(optionStr)) {
            return null;
        }
        if (optionStr.contains(PARSER)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                propertyConfig = objectMapper.readValue(optionStr, PropertyConfig.class);
            } catch (IOException e) {
                LOGGER.info(String.format("Can't parse property %s.", optionStr));
            }
        } else {
            propertyConfig = new PropertyConfig();
            propertyConfig.setProperty(optionStr);
            propertyConfig.setParserType(ParserType.HTML);
        }
        return propertyConfig;
    }

	@Override
	public Filter getPathFilters(Session session) throws DalverixException {
		final Collection<String> excludedPropertiesPatterns = new ArrayList<String>();

		try {
            // A missing root is tolerated here, unlike in getPropertyMappings: the pattern list
            // stays empty and the returned filter accepts every property.
            if (session.nodeExists(FILTERS_ROOT_PATH)) {
			    final Node filtersRootNode = session.getNode(FILTERS_ROOT_PATH);

                NodeIterator it = filtersRootNode.getNodes();

                while (it.hasNext()) {
                    final Node filterNode = it.nextNode();
                    // Patterns from all path-filter nodes are pooled; a property is excluded if
                    // any single pattern matches.
                    if (isPathFilterNode(filterNode)) {
                        excludedPropertiesPatterns.addAll(extractPathPatternsFrom(filterNode));
                    }
                }
            } else {
                LOGGER.info("Filters configuration not found. All properties wil be sent for translation.");
            }

		} catch (RepositoryException e) {
			throw new DalverixException(GENERIC_REPOSITORY_EXCEPTION_MESSAGE, e);
		}

		return new ExcludeByPatternFilter(excludedPropertiesPatterns);
	}

    private Collection<String> extractPathPatternsFrom(final Node filterNode) throws RepositoryException {
        // The cast selects the String overload of getProperty; a bare null would be ambiguous
        // between the two overloads.
        final String rawPath = getProperty(filterNode, "path", (String) null);
        final Value[] excludes = getProperty(filterNode, "exclude", new Value[0]);

        // we filter out meaningless data
        if (rawPath == null && excludes.length != 0) {
            LOGGER.warn("Ignored filter '{}': it's broken.", filterNode.getPath());
            return Collections.emptyList();
        }

        // Removing a trailing slash keeps the joined pattern from holding a double slash.
        final String path = normalizePath(rawPath);
        final Collection<String> patterns = new ArrayList<String>(excludes.length);
        for (Value value : excludes) {
            // Path "/content/site/" and exclude "jcr:title" give "/content/site(/.+)?/jcr:title",
            // which matches /content/site/jcr:title and /content/site/a/b/jcr:title. Both parts
            // are inserted unescaped, so regex metacharacters in them keep their meaning when
            // String.matches tests the whole property path.
            patterns.add(path + "(/.+)?/" + value.getString());
        }
        return patterns;
    }

	@Override
	public PropertyHandler getPageContentPropertyHandler(final Session session) throws DalverixException {
        // The handler gets the full mapping list rather than a merged map, so it can gather parser
        // types per resource type at lookup time.
        List<PropertyMapping> propertyMappings = getPropertyMappings(session, false);
		return new ResourceTypeHandler(propertyMappings);
	}

	@Override
	public PropertyHandler getAssetMetadataPropertyHandler(final Session session) throws DalverixException {
        List<PropertyMapping> propertyMappings = getPropertyMappings(session, true);
        Map<String, String> propertiesToParsers = new HashMap<String, String>();
        for (PropertyMapping propertyMapping:propertyMappings) {
            for (PropertyConfig propertyConfig:propertyMapping.getPropertyConfigs()) {
                // Keyed only by property name; if several asset mappings list the same property,
                // the config put last overwrites the earlier parser type.
                propertiesToParsers.put(propertyConfig.getProperty(), propertyConfig.getParserType());
            }
        }

		return new PropertiesListHandler(propertiesToParsers);
	}

	private static boolean isPathFilterNode(final Node filterNode) throws RepositoryException {
        final String resourceType = getProperty(filterNode, "sling:resourceType", "");
		return resourceType.equals(PATH_FILTER_RESOURCE_TYPE);
	}


	/**
	 * Only one trailing slash is removed: "/a//" becomes "/a/", and null stays null.
	 */
	private static String normalizePath(final String path) {
		return StringUtils.removeEnd(path, "/");
	}

	/**
	 * Returns the property as a single string, or the default when the node lacks it.
	 */
	private static String getProperty(final Node node, final String propertyName, final String defaultValue) throws RepositoryException {
		return node.hasProperty(propertyName) ? node.getProperty(propertyName).getString() : defaultValue;
	}

	/**
	 * Returns all values of the property, or the default array when the node lacks it.
	 */
	private static Value[] getProperty(final Node node, final String propertyName, final Value[] defaultValues) throws RepositoryException {
		return node.hasProperty(propertyName) ? node.getProperty(propertyName).getValues() : defaultValues;
	}

    /**
     * Never throws: a missing property gives false, and a read failure is logged and also gives
     * false.
     */
    private static boolean getNodeBooleanValue(final Node node, final String propertyName) {
        boolean returnValue = false;
        try {
            if (node.hasProperty(propertyName)) {
                returnValue = node.getProperty(propertyName).getValue().getBoolean();
            }
        } catch (RepositoryException e) {
            LOGGER.warn("Could not read property:" , e);
        }
        return returnValue;
    }
}
