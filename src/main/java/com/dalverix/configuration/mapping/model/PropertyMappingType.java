package com.dalverix.configuration.mapping.model;

/**
 * Represents type of property.
 */

public enum PropertyMappingType {

    /**
     * Two kinds of mapped property: content or digital asset.
     */
    CONTENT, DIGITAL_ASSET
}
