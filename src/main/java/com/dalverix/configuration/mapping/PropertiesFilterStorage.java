package com.dalverix.configuration.mapping;

import com.dalverix.exception.DalverixException;

import javax.jcr.Session;

/**
 * Each lookup reads its configuration through the given session. Any failure to build a filter or
 * handler is reported as DalverixException.
 */
public interface PropertiesFilterStorage {
    Filter getPageContentFilter(Session session) throws DalverixException;

    Filter getAssetMetadataFilter(Session session) throws DalverixException;

    Filter getPathFilters(Session session) throws DalverixException;

    PropertyHandler getPageContentPropertyHandler(Session session) throws DalverixException;

    PropertyHandler getAssetMetadataPropertyHandler(Session session) throws DalverixException;
}
