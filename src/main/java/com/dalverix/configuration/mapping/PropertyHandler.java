package com.dalverix.configuration.mapping;

import com.dalverix.configuration.mapping.model.ParserType;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * Chooses the parser type for a property.
 */
public interface PropertyHandler {
    /**
     * Fallback handler that treats every property as HTML, whatever its type or content.
     */
    PropertyHandler DEFAULT = new PropertyHandler() {
        @Override
        public String getParserType(Property property) {
            return ParserType.HTML;
        }
    };

    /**
     * Returns the parser type to use for the given property.
     *
     * @param property property to handle
     * @return parser type for the given <code>property</code>
     * @throws javax.jcr.RepositoryException
     */
    String getParserType(Property property) throws RepositoryException;
}
