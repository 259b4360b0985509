/*
 * Exercises the reference-list endpoints (CQ locales, file types, parser types, retrieval types
 * and submission states) over HTTP against one AemStandIn server that the class rule shares across
 * all tests. To test missing data, getWithout renames a repository node for one request and
 * renames it back in a finally block, so later tests still see the loaded content. The rule's
 * configuration disables the txt parser, and the parser-type assertion depends on that.
 */
package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.dalverix.standin.StandInRule;

import java.util.Collections;

import javax.jcr.Session;

import org.junit.ClassRule;
import org.junit.Test;

/** J2 CQ locales, J3 file, parser and retrieval types, J6 submission states through the AEM stand-in. */
public class ReferenceListServletsTest {

    /**
     * The rule starts the server once for the class and passes this map as configuration of the
     * named service; the disable.txt.parser flag is what drops txt from the parser list.
     */
    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule(Collections.singletonMap(
            "com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService",
            Collections.<String, Object>singletonMap("disable.txt.parser", true)));

    /** Moves a node away for the call and back afterwards. */
    private static StandInHttp.Response getWithout(String path, String url) throws Exception {
        // Renaming to a "-away" sibling makes the path absent without deleting its subtree, so the
        // restore in finally brings it back intact even if the request throws.
        move(path, path + "-away");
        try {
            return STAND_IN.http.get(url);
        } finally {
            move(path + "-away", path);
        }
    }

    private static void move(String from, String to) {
        // Runs under the server's lock so the rename and save do not interleave with request
        // handling; a JCR failure is rethrown unchecked because the lambda cannot throw checked
        // exceptions.
        STAND_IN.aem.runLocked(() -> {
            try {
                Session session = STAND_IN.aem.context.resourceResolver().adaptTo(Session.class);
                session.move(from, to);
                session.save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void cqLocales() throws Exception {
        StandInHttp.Response locales = STAND_IN.http.get("/services/translation/cqlocales");
        assertEquals(11, locales.json().getAsJsonObject().getAsJsonArray("cqLocales").size());
        assertTrue(locales.body, locales.body.contains("{\"label\":\"German (Germany)\",\"path\":\"" + AemStandIn.LANGUAGES_PATH + "/de_de\"}"));
        // With the languages node moved away, the servlet answers an empty array rather than an
        // error.
        assertEquals("{\"cqLocales\":[]}", getWithout(AemStandIn.LANGUAGES_PATH, "/services/translation/cqlocales").body);

        // addMixin gives the node a multi-valued jcr:mixinTypes property; the next assertion
        // requires the listing to stay exactly the same, so such properties must neither break nor
        // change the output.
        STAND_IN.aem.runLocked(() -> { // a locale node with a multi-valued property, its mixins
            try {
                Session session = STAND_IN.aem.context.resourceResolver().adaptTo(Session.class);
                session.getNode(AemStandIn.LANGUAGES_PATH + "/de_de").addMixin("mix:title");
                session.save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(locales.body, STAND_IN.http.get("/services/translation/cqlocales").body);
    }

    @Test
    public void typeLists() throws Exception {
        StandInHttp.Response files = STAND_IN.http.get("/services/translation/filetypes");
        assertEquals(5, files.json().getAsJsonObject().getAsJsonArray("fileTypes").size());
        assertTrue(files.body, files.body.contains("{\"label\":\"Microsoft Word\",\"value\":\"docx\"}"));
        StandInHttp.Response parsers = STAND_IN.http.get("/services/translation/parsertypes");
        assertEquals("{\"parserTypes\":[{\"label\":\"HTML\",\"value\":\"html\"}]}", parsers.body); // txt disabled by configuration
        StandInHttp.Response retrievals = STAND_IN.http.get("/services/translation/retrievaltypes");
        assertEquals(3, retrievals.json().getAsJsonObject().getAsJsonArray("retrievalTypes").size());
        assertTrue(retrievals.body, retrievals.body.contains("{\"label\":\"Published translations only\",\"value\":\"published\"}"));

        // Unlike the locale list, a missing retrieval-types node yields status 400 with a
        // plain-text message naming the path.
        StandInHttp.Response missing = getWithout("/etc/dalverix/retrievaltypes", "/services/translation/retrievaltypes");
        assertEquals(400, missing.status);
        assertEquals("Path '/etc/dalverix/retrievaltypes' not found.", missing.body);
    }

    @Test
    public void submissionStates() throws Exception {
        // The exact string fixes both the order of the states and each display text.
        assertEquals("[{\"value\":\"NEW\",\"text\":\"New\"},{\"value\":\"CHANGED\",\"text\":\"Changed\"},"
                + "{\"value\":\"PUSHED\",\"text\":\"In translation\"},{\"value\":\"PULLED\",\"text\":\"Completed\"},"
                + "{\"value\":\"FAILED\",\"text\":\"Failed\"},{\"value\":\"CANCELED\",\"text\":\"Canceled\"}]",
                STAND_IN.http.get("/services/dalverix/submissions/states.json").body);
    }
}
