/*
 * Opens JCR sessions with service credentials from the bound SlingRepository and turns the checked
 * RepositoryException into DalverixRepositoryException. The config service's save hands this
 * resolver to dictionary configs. Each call opens a new session that this class keeps no reference
 * to, so the caller must log it out.
 */
package com.dalverix.translation.service.smartlingsiteconfig.impl;

import com.dalverix.exception.DalverixRepositoryException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;

@Service(value = SessionResolver.class)
@Component
public class SessionResolver implements SessionHolder {

    @Reference
    private SlingRepository slingRepository;

    /**
     * Provides Session with service credentials.
     *
     * @return JCR session
     * @throws DalverixRepositoryException if session can't be acquired
     */
    @Override
    public Session getSession() throws DalverixRepositoryException {
        try {
            return slingRepository.loginService(null, null);
        } catch (RepositoryException e) {
            // Wraps the cause so callers only handle DalverixRepositoryException.
            throw new DalverixRepositoryException("Can't get session", e);
        }
    }

    protected void bindSlingRepository(SlingRepository slingRepository) {
        this.slingRepository = slingRepository;
    }

    /**
     * Clears the field only when the repository being unbound is the one held.
     */
    protected void unbindSlingRepository(SlingRepository repository) {
        if (slingRepository == repository) {
            slingRepository = null;
        }
    }

}
