/*
 * Plain mutable bean pairing a property with a parser type and a parser description. equals and
 * hashCode both cover exactly these three fields, so instances compare by value.
 */
package com.dalverix.configuration.mapping.model;

import com.google.common.base.Objects;

/**
 * <p>
 * Configuration of a parser for a piece of content.
 * </p>
 */

public class PropertyConfig {
    private String property;
    private String parserType;
    private String parserDescription;

    public PropertyConfig() {
    }

    private PropertyConfig(String property, String parserType, String parserDescription) {
        this.property = property;
        this.parserType = parserType;
        this.parserDescription = parserDescription;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getParserType() {
        return parserType;
    }

    public void setParserType(String parserType) {
        this.parserType = parserType;
    }

    public String getParserDescription() {
        return parserDescription;
    }

    public void setParserDescription(String parserDescription) {
        this.parserDescription = parserDescription;
    }

    /**
     * Compares fields null-safely through Guava's Objects.equal, so two configs with every field
     * null are equal. The exact-class check means a subclass instance is never equal to a
     * PropertyConfig.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PropertyConfig that = (PropertyConfig) obj;

        return Objects.equal(property, that.getProperty()) &&
                Objects.equal(parserType, that.getParserType()) &&
                Objects.equal(parserDescription, that.getParserDescription());
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals. A setter call changes the hash, so don't mutate
        // an instance while it sits in a hash-based set or map key.
        return Objects.hashCode(property, parserType, parserDescription);
    }


}
