package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J2 CQ locales, J3 file, parser and retrieval types, J6 submission states through the AEM stand-in. */
public class ReferenceListServletsTest {

    @ClassRule
    public static final TemporaryFolder STUB_DIR = new TemporaryFolder();
    private static AemStandIn aem;
    private static StandInHttp http;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dalverix.stub.dir", STUB_DIR.getRoot().getPath());
        Map<String, Map<String, Object>> config = new HashMap<String, Map<String, Object>>();
        config.put("com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService",
                Collections.<String, Object>singletonMap("disable.txt.parser", true));
        aem = AemStandIn.start(0, config);
        http = new StandInHttp(aem);
    }

    @AfterClass
    public static void stop() {
        aem.stop();
    }

    /** Moves a node away for the call and back afterwards. */
    private static StandInHttp.Response getWithout(String path, String url) throws Exception {
        move(path, path + "-away");
        try {
            return http.get(url);
        } finally {
            move(path + "-away", path);
        }
    }

    private static void move(String from, String to) {
        aem.runLocked(() -> {
            try {
                Session session = aem.context.resourceResolver().adaptTo(Session.class);
                session.move(from, to);
                session.save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void cqLocales() throws Exception {
        StandInHttp.Response locales = http.get("/services/translation/cqlocales");
        assertEquals(11, locales.json().getAsJsonObject().getAsJsonArray("cqLocales").size());
        assertTrue(locales.body, locales.body.contains("{\"label\":\"German (Germany)\",\"path\":\"" + AemStandIn.LANGUAGES_PATH + "/de_de\"}"));
        assertEquals("{\"cqLocales\":[]}", getWithout(AemStandIn.LANGUAGES_PATH, "/services/translation/cqlocales").body);
    }

    @Test
    public void typeLists() throws Exception {
        StandInHttp.Response files = http.get("/services/translation/filetypes");
        assertEquals(5, files.json().getAsJsonObject().getAsJsonArray("fileTypes").size());
        assertTrue(files.body, files.body.contains("{\"label\":\"Microsoft Word\",\"value\":\"docx\"}"));
        StandInHttp.Response parsers = http.get("/services/translation/parsertypes");
        assertEquals("{\"parserTypes\":[{\"label\":\"HTML\",\"value\":\"html\"}]}", parsers.body); // txt disabled by configuration
        StandInHttp.Response retrievals = http.get("/services/translation/retrievaltypes");
        assertEquals(3, retrievals.json().getAsJsonObject().getAsJsonArray("retrievalTypes").size());
        assertTrue(retrievals.body, retrievals.body.contains("{\"label\":\"Published translations only\",\"value\":\"published\"}"));

        StandInHttp.Response missing = getWithout("/etc/dalverix/retrievaltypes", "/services/translation/retrievaltypes");
        assertEquals(400, missing.status);
        assertEquals("Path '/etc/dalverix/retrievaltypes' not found.", missing.body);
    }

    @Test
    public void submissionStates() throws Exception {
        assertEquals("[{\"value\":\"NEW\",\"text\":\"New\"},{\"value\":\"CHANGED\",\"text\":\"Changed\"},"
                + "{\"value\":\"PUSHED\",\"text\":\"In translation\"},{\"value\":\"PULLED\",\"text\":\"Completed\"},"
                + "{\"value\":\"FAILED\",\"text\":\"Failed\"},{\"value\":\"CANCELED\",\"text\":\"Canceled\"}]",
                http.get("/services/dalverix/submissions/states.json").body);
    }
}
