/*
 * Builds an external log appender when the component activates, registers it as an OSGi Appender
 * service attached to the com.dalverix loggers, and unregisters it on deactivation. The appender
 * takes its settings from fixed buffer, queue, channel and layout constants and from the local
 * host name. When NetworkSettings enables a proxy, it also gets the proxy host and port, plus
 * credentials if authentication is required. Because the component is immediate, the appender is
 * registered as soon as the component can be activated, not on first use.
 */
package com.dalverix.config;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.util.ContextUtil;

import com.dalverix.configuration.network.NetworkSettings;
import com.dalverix.connectors.appenders.logback.ExternalAppender;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class ExternalLoggingConfig {

    private static final int APPENDER_BUFFER_MAX_SIZE = 50;
    private static final int APPENDER_BUFFER_TIME_THRESHOLD = 1000;
    private static final int APPENDER_QUEUE_SIZE = 1000;
    private static final String APPENDER_NAME = "ExternalLoggingAppender"; //NON-NLS
    private static final String APPENDER_CHANNEL = "aem-classic"; //NON-NLS
    /**
     * Logback pattern giving the thread name, the logger name shortened toward 15 characters, the
     * calling line number and the message.
     */
    private static final String APPENDER_LAYOUT_PATTERN = "[%thread] %logger{15}#%line %msg"; //NON-NLS
    /**
     * Resolved once per instance at construction, before activate runs; a failed lookup falls back
     * to "unknown" followed by this object's hash code.
     */
    private final String APPENDER_HOST = getHostName();

    private Logger LOGGER = LoggerFactory.getLogger(getClass());
    private ServiceRegistration serviceRegistration;

    @Reference
    NetworkSettings networkSettings;

    @Activate
    private void activate(BundleContext bundleContext) {
        final ExternalAppender appender = new ExternalAppender();
        appender.setName(APPENDER_NAME);
        appender.setChannel(APPENDER_CHANNEL);
        appender.setHost(APPENDER_HOST);
        appender.setBufferMaxSize(APPENDER_BUFFER_MAX_SIZE);
        appender.setBufferTimeThreshold(APPENDER_BUFFER_TIME_THRESHOLD);
        appender.setQueueSize(APPENDER_QUEUE_SIZE);
        if (networkSettings.isProxyEnabled()) {
            appender.setProxyHost(networkSettings.getProxyHost());
            appender.setProxyPort(networkSettings.getProxyPort());
            // Credentials are set only when the proxy is enabled and also requires authentication;
            // otherwise the appender gets host and port alone.
            if (networkSettings.requireProxyAuthentication()) {
                appender.setProxyUser(networkSettings.getProxyUser());
                appender.setProxyPassword(networkSettings.getProxyPassword());
            }
        }
        final PatternLayout layout = new PatternLayout();
        layout.setPattern(APPENDER_LAYOUT_PATTERN);
        appender.setLayout(layout);

        final Dictionary<String, Object> props = new Hashtable<String, Object>();
        // The "loggers" property names the logger hierarchy the appender is attached to. Only the
        // com.dalverix loggers are sent externally.
        final String[] loggers = new String[]{"com.dalverix"};
        props.put("loggers", loggers);
        // The registration is kept so deactivate can unregister it; each activation builds and
        // registers a new appender.
        serviceRegistration =
                bundleContext.registerService(Appender.class.getName(), appender, props);
        LOGGER.info("Registering Custom logging appender - name={}, channel=\"{}\", host=\"{}\", pattern=\"{}\"",
                APPENDER_NAME, APPENDER_CHANNEL, APPENDER_HOST, APPENDER_LAYOUT_PATTERN);
    }

    @Deactivate
    private void deactivate() {
        // The null check covers deactivation without a completed activation, when there is no
        // registration to remove.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            LOGGER.info("Deregistering Custom logging appender");
        }
    }

    private String getHostName() {
        String hostName;
        try {
            hostName = ContextUtil.getLocalHostName();
        } catch (UnknownHostException | SocketException | SecurityException e) {
            // hashCode is the identity-based Object hash here, so two instances that both fail the
            // lookup usually get different host names.
            hostName = "unknown" + hashCode();
        }
        return hostName;
    }

    protected void bindNetworkSettings(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    /**
     * Clears the reference only when it is the instance being removed, keeping any replacement
     * already bound.
     */
    protected void unbindNetworkSettings(NetworkSettings settings) {
        if (networkSettings == settings) {
            networkSettings = null;
        }
    }
}
