/*
 * Writes translated content back into the repository for one submission. saveTranslation maps the
 * source path to a target path using the site configuration and the submission's target locale. It
 * then has TranslatedPropertiesExtractor pull the properties from the downloaded file and writes
 * them. Writing opens a service resource resolver, impersonating the configured user when one is
 * set. It picks the tag download flow for TAG configurations and the default flow otherwise, and
 * saves the JCR session once after the flow runs.
 */
package com.dalverix.services;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.Collections;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives component translations, and puts back them to JCR.
 */
@Service(DownloadTranslationProcessor.class)
@Component(label = "Dalverix - Translation Processor",
        description = "Processes and saves translated strings.",
        metatype = true)
public class DownloadTranslationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DownloadTranslationProcessor.class);

    /**
     * Configuration key read in activate; its value decides whether createResolver impersonates.
     */
    @Property(label = "User", description = "Uses Administrator by default")
    private static final String USER_PROP = "user";

    @Reference
    private ResourceResolverFactory resolverFactory;

    @Reference
    private TranslatedPropertiesExtractor translatedPropertiesExtractor;

    @Reference
    private DownloadFlowBuilder downloadFlowBuilder;

    private String user;

    @Activate
    protected void activate(Map<String, Object> properties) {
        // Null when the property is not configured, which createResolver treats the same as an
        // empty value.
        user = (String) properties.get(USER_PROP);
    }

    void saveTranslation(
            final Submission submission,
            final DalverixSiteConfig siteConfig,
            final DalverixFile dalverixFile
    ) throws DalverixConfigException, RepositoryException, WCMException, LoginException {

        String sourcePath = submission.getSourcePath();
        // The target path depends on both the source path and the submission's target locale.
        String targetPath = siteConfig.mapToTargetPath(submission.getSourcePath(), submission.getTargetLocale());

        LOGGER.debug("Writing translations for source path=\"{}\" to target path=\"{}\"", sourcePath, targetPath);
        Iterable<TranslatedProperty> properties =
                translatedPropertiesExtractor.extract(dalverixFile, sourcePath, targetPath);

        writeTranslations(submission, targetPath, properties);
    }

    private void writeTranslations(Submission submission, String targetPath,
                                   Iterable<TranslatedProperty> properties) throws RepositoryException, LoginException, WCMException {
        ResourceResolver resolver = createResolver();
        try {
            Session session = resolver.adaptTo(Session.class);

            // Chosen by the submission's configuration type; any type other than TAG, including
            // null, gets the default flow.
            DownloadFlow downloadFlow = DalverixSiteConfigType.TAG.equals(submission.getConfigType()) ?
                    downloadFlowBuilder.createTagDownloadFlow(resolver) :
                    downloadFlowBuilder.create(resolver);
            // save runs whatever download returns, but an exception from download skips the save.
            downloadFlow.download(submission, targetPath, properties);

            LOGGER.debug("Save translated properties");
            session.save();
        } catch (AccessDeniedException e) {
            // Logged with the ID of the user the resolver runs as, then rethrown to the caller.
            LOGGER.error("Denied access to path=\"{}\" for user=\"{}\"", targetPath, resolver.getUserID());
            throw e;
        } finally {
            // Runs on success and on failure, so the resolver is closed in every case.
            resolver.close();
        }
    }

    private ResourceResolver createResolver() throws LoginException {
        Map<String, Object> authenticationInfo = null;
        // A null or empty user leaves authenticationInfo null, so the service resolver runs as its
        // mapped service user. For example, user "editor" yields a one-entry map that asks to
        // impersonate editor.
        if (StringUtils.isNotEmpty(user)) {
            LOGGER.debug("Impersonating as user=\"{}\"", user);
            authenticationInfo = Collections.<String, Object>singletonMap(ResourceResolverFactory.USER_IMPERSONATION, user);
        }

        return resolverFactory.getServiceResourceResolver(authenticationInfo);
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    /**
     * Clears only when the departing factory is the one held, so a newer binding survives.
     */
    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindTranslatedPropertiesExtractor(TranslatedPropertiesExtractor translatedPropertiesExtractor) {
        this.translatedPropertiesExtractor = translatedPropertiesExtractor;
    }

    protected void unbindTranslatedPropertiesExtractor(TranslatedPropertiesExtractor extractor) {
        if (translatedPropertiesExtractor == extractor) {
            this.translatedPropertiesExtractor = null;
        }
    }

    protected void bindDownloadFlowBuilder(DownloadFlowBuilder downloadFlowBuilder) {
        this.downloadFlowBuilder = downloadFlowBuilder;
    }

    protected void unbindDownloadFlowBuilder(DownloadFlowBuilder builder) {
        if (downloadFlowBuilder == builder) {
            this.downloadFlowBuilder = null;
        }
    }

}
