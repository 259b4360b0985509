/*
 * Supplies the rows of the Control Center grid for a request; the wildcard list type leaves the
 * row type to each implementation.
 */
package com.dalverix.translation;

import com.dalverix.exception.DalverixConfigException;

import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.sling.api.SlingHttpServletRequest;

public interface TranslationControlCenterAssistant {
    List<?> getGridContent(SlingHttpServletRequest request) throws RepositoryException, DalverixConfigException;
}
