package com.dalverix.configuration.mapping;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * Filter for content that we're interested in.
 */
public interface Filter {
    /**
     * These constants ignore the property and never throw.
     */
    Filter ACCEPT_ALL = new Filter() {
        @Override
        public boolean accept(Property property) {
            return true;
        }
    };

    /**
     * Rejects every property, so nothing passes this filter.
     */
    Filter REJECT_ALL = new Filter() {
        @Override
        public boolean accept(Property property) {
            return false;
        }
    };

    /**
     * Whether or not translate given property.
     *
     * @param property property to handle
     * @return whether or not translate given <code>property</code>
     * @throws RepositoryException
     */
    boolean accept(Property property) throws RepositoryException;
}
