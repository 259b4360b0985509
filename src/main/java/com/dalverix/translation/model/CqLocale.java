/*
 * Captures a locale node's single-valued properties as strings in one map when constructed, so
 * later getters read from that snapshot rather than the repository. The node name and path are
 * stored under the locale and path keys after the property loop, overriding any property of the
 * same name.
 */
package com.dalverix.translation.model;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

/**
 * Snapshot of a locale node: every single-valued property as a string, plus the node's name under "locale" and
 * its path under "path".
 */
public class CqLocale {
    public static final String LOCALE = "locale";
    public static final String COUNTRY = "country";
    public static final String LANGUAGE = "language";
    public static final String PATH = "path";

    /**
     * Keys absent from the node make the getters return null.
     */
    private final Map<String, String> props = Maps.newHashMap();

    public CqLocale(Node content) throws RepositoryException {
        final PropertyIterator properties = content.getProperties();
        if (properties != null)
        {
            while (properties.hasNext())
            {
                Property property = properties.nextProperty();
                if (!property.isMultiple())
                {
                    props.put(property.getName(), property.getString());
                }
            }
            // Only reached when getProperties returned non-null; otherwise the map stays empty and
            // getLocale reads null.
            props.put(LOCALE, content.getName());
            props.put(PATH, content.getPath());
        }
    }

    public String getLocale() {
        return props.get(LOCALE);
    }

    public String getPath() throws RepositoryException {
        return props.get(PATH);
    }

    public String getCountry() {
        return props.get(COUNTRY);
    }

    public String getLanguage() {
        return props.get(LANGUAGE);
    }

    public String getFullLocaleName() {
        // Joins the language and country properties, so "de" and "DE" give "de (DE)".
        return getLanguage() + " (" + getCountry() + ")";
    }

    @Override
    public String toString() {
        return "CqLocale{" +
            "props=" + props +
            '}';
    }
}
