package com.dalverix.services;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes OSGi configurations through the Configuration Admin.
 */
@Service(OsgiConfigurationService.class)
@Component
public class OsgiConfigurationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OsgiConfigurationService.class);

    @Reference
    private ConfigurationAdmin configurationAdmin;

    /**
     * Sets one property of the configuration of the PID and keeps its other properties. The
     * update reaches the configured component as a new configuration. A failure is only logged.
     */
    public void setProperty(String pid, String propertyName, String value) {
        try {
            Configuration configuration = configurationAdmin.getConfiguration(pid, null);
            Dictionary<String, Object> properties = configuration.getProperties();
            if (properties == null) {
                properties = new Hashtable<>();
            }
            properties.put(propertyName, value);
            configuration.update(properties);
        } catch (IOException e) {
            LOGGER.error("Could not set property \"{}\" of configuration pid=\"{}\"", propertyName, pid, e);
        }
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (configurationAdmin == admin) {
            configurationAdmin = null;
        }
    }
}
