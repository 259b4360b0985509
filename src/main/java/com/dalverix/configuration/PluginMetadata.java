/*
 * Keeps a per-repository identifier and the project properties. On activation it logs into the
 * repository as a service, creates the metadata node if needed, and writes a random lowercase UUID
 * only when none exists, so the same UUID survives restarts. getName and getVersion read the
 * client and version entries of project.properties, which the holder class loads on their first
 * call. getUuid returns null until activate has run.
 */
package com.dalverix.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores metadata regarding the plugin. Each repository gets a uuid when the Sling instance is started for the first
 * time.
 */
@Component
@Service(PluginMetadata.class)
public class PluginMetadata {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginMetadata.class);

    private static final String PROJECT_PROPERTIES_FILE = "project.properties";
    private static final String PROJECT_VERSION = "version";
    private static final String CLIENT_PROPERTY_NAME = "client";

    private static final String METADATA_PATH = "/var/dalverix/metadata";
    private static final String UUID_PROPERTY = "uuid";

    @Reference
    private SlingRepository repository;

    private String uuid;

    @Activate
    protected void activate() throws RepositoryException {
        // Service login with null user and workspace; the finally block logs the session out even
        // if node creation fails.
        Session session = repository.loginService(null, null);
        try {
            // Missing intermediate nodes are created as sling:Folder and the leaf as
            // nt:unstructured; the false flag turns off autosave, which is why save is called
            // below.
            Node metadataNode = JcrUtils.getOrCreateByPath(METADATA_PATH, "sling:Folder",
                    "nt:unstructured", session, false);
            // The UUID is generated only on the first activation; later activations find the
            // property and reuse it.
            if (!metadataNode.hasProperty(UUID_PROPERTY)) {
                metadataNode.setProperty(UUID_PROPERTY, UUID.randomUUID().toString().toLowerCase());
            }

            this.uuid = metadataNode.getProperty(UUID_PROPERTY).getString();
            session.save();
        } finally {
            session.logout();
        }
        LOGGER.trace("Plugin metadata was initialized.");
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return PropertiesHolder.PROPERTIES.getProperty(CLIENT_PROPERTY_NAME);
    }

    public String getVersion() {
        return PropertiesHolder.PROPERTIES.getProperty(PROJECT_VERSION);
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    /**
     * The static block runs on first access to PROPERTIES, not when PluginMetadata loads; an
     * IOException becomes IllegalStateException, which that first caller receives as
     * ExceptionInInitializerError.
     */
    private static class PropertiesHolder {
        private static Properties PROPERTIES = new Properties();

        static {
            try (InputStream stream = PropertiesHolder.class.getClassLoader().getResourceAsStream(PROJECT_PROPERTIES_FILE)) {
                PROPERTIES.load(stream);
            } catch (IOException e) {
                LOGGER.error("Could not find properties file {}", PROJECT_PROPERTIES_FILE);
                throw new IllegalStateException(e);
            }
        }
    }
}
