/*
 * Checks how com.dalverix logging is routed and enriched. The first test posts a connection change
 * for an unknown project, then reads the external log file under the stub directory for the
 * servlet's message. The second attaches a capturing appender to the com.dalverix logger around a
 * refused job request and checks that the failure event carries projectId in its MDC. The third
 * activates ExternalLoggingConfig by reflection, with proxy settings that need no authentication,
 * and checks that no credential was read. The class rule loads the context/site.json fixture and
 * serves the HTTP requests for every test.
 */
package com.dalverix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.dalverix.configuration.network.RecordingNetworkSettings;
import com.dalverix.standin.StandInRule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.slf4j.LoggerFactory;

/** J28 external logging of com.dalverix events, J29 the request MDC (DalverixMDCFilter). */
public class ExternalLoggingConfigTest {

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("context/site.json");

    @Test
    public void dalverixEventsReachTheExternalAppender() throws Exception {
        // Project nowhere has no connection, so the servlet answers 400 and logs the message that
        // is then looked for in the file.
        assertEquals(400, STAND_IN.http.post("/services/dalverix/context/connections", "projectId", "nowhere", "active", "true").status);
        String log = new String(Files.readAllBytes(new File(STAND_IN.stubDir(), "logs/external.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("ContextConnectionManagementServlet#") && log.contains("Connection for project nowhere could not be found"));
    }

    @Test
    public void eventsOfADalverixRequestCarryItsProjectId() throws Exception {
        final List<ILoggingEvent> events = new CopyOnWriteArrayList<ILoggingEvent>();
        AppenderBase<ILoggingEvent> capture = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                event.prepareForDeferredProcessing(); // takes the MDC of the logging thread
                events.add(event);
            }
        };
        // Attached to the logback context directly because the events must be inspected as
        // objects, MDC included, not as formatted text.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        capture.setContext(lc);
        capture.start();
        lc.getLogger("com.dalverix").addAppender(capture);
        try {
            // no target locale: refused, and logged as a failed request
            assertEquals(400, STAND_IN.http.post("/services/dalverix/classic/jobs", "paths", "/content/site/en/about").status);
        } finally {
            // Detached in finally so a failing assertion cannot leave the appender on the shared
            // logger for later tests.
            lc.getLogger("com.dalverix").detachAppender(capture);
        }
        // get() throws NoSuchElementException, failing the test, when no such event was logged.
        ILoggingEvent failure = events.stream().filter(e -> e.getMessage().startsWith("Failed to process HTTP request")).findFirst().get();
        // The request names only a content path, so the project id in the MDC, here p1, has to be
        // derived on the server side.
        assertEquals("p1", failure.getMDCPropertyMap().get("projectId"));
    }

    /** Proxy user and password go to the appender only when the proxy requires authentication. */
    @Test
    public void proxyCredentialsOnlyWhenAuthenticationIsRequired() throws Exception {
        // false means the proxy needs no authentication, so activation must not call the user or
        // password getters.
        RecordingNetworkSettings settings = new RecordingNetworkSettings(false);
        ExternalLoggingConfig config = new ExternalLoggingConfig();
        config.bindNetworkSettings(settings);
        // activate is not public, hence the reflective call with a mock bundle context.
        Method activate = ExternalLoggingConfig.class.getDeclaredMethod("activate", BundleContext.class);
        activate.setAccessible(true);
        BundleContext bundleContext = MockOsgi.newBundleContext();
        activate.invoke(config, bundleContext);
        MockOsgi.shutdown(bundleContext);
        // An empty record proves that neither credential getter was called.
        assertEquals(new ArrayList<String>(), settings.read);
    }
}
