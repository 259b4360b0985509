package com.dalverix.translation.service.smartlingsiteconfig.impl;

import com.dalverix.exception.DalverixRepositoryException;

import javax.jcr.Session;

/**
 * Holds JCR session
 */
public interface SessionHolder {
    /**
     * Failures surface as DalverixRepositoryException rather than the checked
     * RepositoryException.
     */
    Session getSession() throws DalverixRepositoryException;
}
