/*
 * OSGi service that loads CqLocale objects through CqLocaleRepository, either by node path or by
 * code under a configurable locales root. Methods that take a Session use the caller's session and
 * leave it open. The others open a service session and log it out before returning. The root path
 * is read from the component properties at activation and falls back to the languages node under
 * /libs.
 */
package com.dalverix.translation.service;

import com.google.common.base.Optional;
import com.dalverix.translation.dao.CqLocaleRepository;
import com.dalverix.translation.model.CqLocale;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;

@Service(CqLocaleService.class)
@Component(label = "Dalverix - Adobe CQ Locale service", description = "Used to get predefined locales", immediate = true, metatype = true)
public class CqLocaleService {

    static private final String DEFAULT_LOCALES_ROOT = "/libs/wcm/core/resources/languages";

    /**
     * Configuration key for the locales root, with DEFAULT_LOCALES_ROOT as its default.
     */
    @Property(value = DEFAULT_LOCALES_ROOT,
            label = "Adobe CQ locales root",
            description = "Adobe CQ locales root node path")
    private final static String PROPERTY_CQ_LOCALES_ROOT_PATH = "com.dalverix.translation.service.cqlocales.rootpath";

    @Reference
    private CqLocaleRepository cqLocaleRepository;

    @Reference
    private SlingRepository repository;

    private String cqLocalesRootPath;

    @Activate
    protected void activate(final Map<String, Object> properties) {
        // A missing or null property falls back to the default root.
        cqLocalesRootPath = PropertiesUtil.toString(properties.get(PROPERTY_CQ_LOCALES_ROOT_PATH), DEFAULT_LOCALES_ROOT);
    }

    public CqLocale findByPath(Session session, String cqLocalePath) throws RepositoryException {
        return cqLocaleRepository.load(session, cqLocalePath);
    }

    public CqLocale findByPath(String cqLocalePath) throws RepositoryException {
        // Opens a service session with no subservice name; the logout in finally runs even when
        // loading throws.
        Session session = repository.loginService(null, null);
        try {
            return cqLocaleRepository.load(session, cqLocalePath);
        } finally {
            session.logout();
        }
    }

    public Optional<CqLocale> findByCode(String code) throws RepositoryException {
        Session session = repository.loginService(null, null);
        try {
            // Searches under cqLocalesRootPath, which activate sets, so the component must be
            // activated before this is called.
            return cqLocaleRepository.load(session, cqLocalesRootPath, code);
        } finally {
            session.logout();
        }
    }

    /**
     * Uses the caller's session, which stays open afterwards.
     */
    public List<CqLocale> findAll(Session session) throws RepositoryException {
        return cqLocaleRepository.loadAll(session, cqLocalesRootPath);
    }

    protected void bindCqLocaleRepository(CqLocaleRepository cqLocaleRepository) {
        this.cqLocaleRepository = cqLocaleRepository;
    }

    /**
     * Unbind clears the field only while it still holds the same instance, so a replacement that
     * was bound first is not lost.
     */
    protected void unbindCqLocaleRepository(CqLocaleRepository cqLocaleRepository) {
        if (this.cqLocaleRepository == cqLocaleRepository) {
            this.cqLocaleRepository = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
