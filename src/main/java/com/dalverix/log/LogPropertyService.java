/*
 * Looks up the dalverix log file path in the JCR repository and opens a service session for each
 * call. A property that holds the path directly is preferred. Failing that, the path is taken by
 * regex from the text of a stored Sling log configuration file. Null is returned when neither
 * source yields a path. The repository reference is set and cleared through the bind and unbind
 * methods.
 */
package com.dalverix.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;

/**
 * Service for reading property from jcr repository
 *
 */
@Component
@Service(LogPropertyService.class)
public class LogPropertyService {

    /**
     * Group 1 is the quoted value. Since [ \\S] matches spaces and quotes but not line breaks, it
     * runs to the last quote on that line, e.g. file="logs/dalverix.log" gives logs/dalverix.log.
     */
    private final static Pattern LOG_PATH_PATTERN = Pattern.compile("org.apache.sling.commons.log.file=\"([ \\S]+)\"");

    @Reference
    private SlingRepository slingRepository;

    static final String DALVERIX_LOGFILE_PATH_PROPERTY = "/apps/dalverix/config/org.apache.sling.commons.log" +
            ".LogManager.factory.config-dalverix/org.apache.sling.commons.log.file";

    static final String SMARTING_LOGFILE_RECONFIGURED_PATH_PROPERTY = "/apps/dalverix/config/org.apache.sling.commo" +
            "ns.log.LogManager.factory.config-dalverix.config/jcr:content/jcr:data";

    String getActualPathProperty() throws RepositoryException {

        Session session = null;
        try {

            session = slingRepository.loginService(null, null);

            // This property holds only the path string, so it is returned as is and takes priority
            // over parsing the config file.
            if (session.propertyExists(DALVERIX_LOGFILE_PATH_PROPERTY)) {
                return session.getProperty(DALVERIX_LOGFILE_PATH_PROPERTY).getString();

            } else if (session.propertyExists(SMARTING_LOGFILE_RECONFIGURED_PATH_PROPERTY)) {

                // jcr:data holds the whole config file, read as one string for the regex.
                String slingConfig = session.getProperty(SMARTING_LOGFILE_RECONFIGURED_PATH_PROPERTY).getString();

                Matcher logPathMatcher = LOG_PATH_PATTERN.matcher(slingConfig);

                // find() scans anywhere in the text, so other config lines around the key don't
                // matter; no match means no path.
                if (!logPathMatcher.find()) {
                    return null;
                }

                return logPathMatcher.group(1);
            } else {
                return null;
            }


        } finally {
            // A failed login leaves session null, and the isLive check skips logging out a session
            // that is already closed.
            if (session != null && session.isLive()) {
                session.logout();
            }
        }
    }

    protected void bindSlingRepository(SlingRepository slingRepository) {
        this.slingRepository = slingRepository;
    }

    protected void unbindSlingRepository(SlingRepository slingRepository) {
        // Clears the field only if it still holds the instance being unbound, so a replacement
        // bound first is not lost.
        if (this.slingRepository == slingRepository) {
            this.slingRepository = null;
        }
    }


}
