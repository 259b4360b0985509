/*
 * Holds a mapping type, a resource type and the property configs added one at a time, kept in the
 * order they were added.
 */
package com.dalverix.configuration.mapping.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The property configs of one mapped resource type.
 */
public class PropertyMapping {
    private PropertyMappingType type;
    private String resourceType;
    /**
     * Created with the object and never replaced, so getPropertyConfigs never returns null; it
     * returns this live list, and changes made through it show in the mapping.
     */
    private final List<PropertyConfig> propertyConfigs = new ArrayList<PropertyConfig>();

    public void setType(PropertyMappingType type) {
        this.type = type;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void addPropertyConfig(PropertyConfig propertyConfig) {
        propertyConfigs.add(propertyConfig);
    }

    public List<PropertyConfig> getPropertyConfigs() {
        return propertyConfigs;
    }
}
