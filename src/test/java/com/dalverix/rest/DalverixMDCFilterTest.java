package com.dalverix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.dalverix.standin.StandInRule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** J29: requests to the listed /services/dalverix/ endpoints log with the projectId of the site config of their path. */
public class DalverixMDCFilterTest {

    private static final String CALLBACK = "/services/dalverix/content/callback?token=wrong&path=";

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("/siteconfig/site.json", "/siteconfig/configs.json");
    /** "projectId from the MDC|logger|message" of each com.dalverix log event, read as it is logged. */
    private static final List<String> LOGGED = new CopyOnWriteArrayList<String>();
    private static final AppenderBase<ILoggingEvent> APPENDER = new AppenderBase<ILoggingEvent>() {
        @Override
        protected void append(ILoggingEvent e) {
            LOGGED.add(e.getMDCPropertyMap().get("projectId") + "|" + e.getLoggerName() + "|" + e.getFormattedMessage());
        }
    };

    @BeforeClass
    public static void start() {
        APPENDER.start();
        ((Logger) LoggerFactory.getLogger("com.dalverix")).addAppender(APPENDER);
    }

    @AfterClass
    public static void stop() {
        ((Logger) LoggerFactory.getLogger("com.dalverix")).detachAppender(APPENDER);
    }

    @Before
    public void clear() {
        LOGGED.clear();
    }

    @Test
    public void requestLogsWithTheProjectIdOfItsPath() throws Exception {
        assertEquals(404, STAND_IN.http.get(CALLBACK + "/content/site/en/about").status); // the wrong token
        assertTrue(LOGGED.toString(), LOGGED.contains("p1|com.dalverix.callback.CallbackService|Invalid token provided for file 'null': 'wrong'."));
    }

    /** A path no config covers (the config "Any" has an empty source path, which covers nothing) is served without a projectId. */
    @Test
    public void pathWithoutConfigIsServedWithoutProjectId() throws Exception {
        assertEquals(404, STAND_IN.http.get(CALLBACK + "/content/other/page").status);
        assertTrue(LOGGED.toString(), LOGGED.contains("null|com.dalverix.callback.CallbackService|Invalid token provided for file 'null': 'wrong'."));
        assertTrue(LOGGED.toString(), LOGGED.stream().anyMatch(line -> line.startsWith("null|com.dalverix.rest.DalverixMDCFilter|Can't init MDC")));
    }
}
