package com.dalverix.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;

import javax.jcr.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J32: the callback token at /var/dalverix/metadata is created once and kept. */
public class PluginMetadataTest {

    private static final String STORED = "5a1c2d3e-0000-4000-8000-00000000abcd"; // /siteconfig/metadata.json

    @ClassRule
    public static final TemporaryFolder STUB_DIR = new TemporaryFolder();
    private static AemStandIn aem;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dalverix.stub.dir", STUB_DIR.getRoot().getPath());
        aem = AemStandIn.start(0, "/siteconfig/metadata.json");
    }

    @AfterClass
    public static void stop() {
        aem.stop();
    }

    private static String activate() {
        String[] uuid = new String[1];
        aem.runLocked(() -> uuid[0] = aem.context.registerInjectActivateService(new PluginMetadata()).getUuid());
        return uuid[0];
    }

    @Test
    public void tokenIsCreatedOnceAndKept() throws Exception {
        StandInHttp http = new StandInHttp(aem);
        // the stored token passes the callback's check (then the missing file URI is refused); another does not
        assertEquals(400, http.get("/services/dalverix/content/callback?token=" + STORED).status);
        assertEquals(404, http.get("/services/dalverix/content/callback?token=" + STORED.toUpperCase()).status);
        assertEquals(STORED, activate());

        aem.runLocked(() -> {
            try {
                Session session = aem.context.resourceResolver().adaptTo(Session.class);
                session.getNode("/var/dalverix/metadata").remove();
                session.save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String created = activate();
        assertTrue(created, created.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(created, activate());
    }
}
