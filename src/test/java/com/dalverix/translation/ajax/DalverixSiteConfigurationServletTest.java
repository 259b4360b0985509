package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.dalverix.standin.StandInRule;
import com.google.common.collect.Iterators;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;

import org.junit.ClassRule;
import org.junit.Test;

/** J1 site configurations through the AEM stand-in, and the rules the list and save rest on. */
public class DalverixSiteConfigurationServletTest {

    private static final String URL = "/services/translation/smtsiteconfig";
    /**
     * Prefix with a trailing slash that config adds before each CQ locale and that targetLocales
     * strips again.
     */
    private static final String LANGUAGES = AemStandIn.LANGUAGES_PATH + "/";

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("/siteconfig/site.json");

    /** One configuration as the site-configuration screen posts it; targets: targetPath, CQ locale, Dalverix locale. */
    private static String config(String id, String name, String type, String sourceLocale, String... targets) {
        JsonObject c = new JsonObject();
        c.addProperty("configId", id);
        c.addProperty("configName", name);
        c.addProperty("configType", type);
        c.addProperty("generalProjectId", "p1");
        c.addProperty("retrievalType", "published");
        // Derived from the name: "J1 CONTENT" gives /content/j1-content.
        c.addProperty("sourcePath", "/content/" + name.toLowerCase().replace(' ', '-'));
        c.addProperty("sourceLocalePath", sourceLocale);
        // Sent as a string holding a JSON array, as targetInfos is below.
        c.addProperty("fileTypes", "[\"txt\",\"docx\"]");
        JsonArray infos = new JsonArray();
        // Targets come in triples; "/content/j1/de", "de_de", "de-DE" gives targetPath
        // /content/j1/de, cqLocalePath LANGUAGES + de_de and dalverixLocale de-DE. A count that is
        // not a multiple of three throws.
        for (int i = 0; i < targets.length; i += 3) {
            JsonObject t = new JsonObject();
            t.addProperty("targetPath", targets[i]);
            t.addProperty("cqLocalePath", LANGUAGES + targets[i + 1]);
            t.addProperty("dalverixLocale", targets[i + 2]);
            infos.add(t);
        }
        c.addProperty("targetInfos", infos.toString());
        return "{\"configurations\":[" + c + "]}";
    }

    private static JsonObject save(String body) throws Exception {
        StandInHttp.Response r = STAND_IN.http.postJson(URL, body);
        // The response is the failure message, so a failed save shows its status and body.
        assertEquals(r.toString(), 200, r.status);
        return r.json().getAsJsonObject();
    }

    private static JsonObject list() throws Exception {
        StandInHttp.Response r = STAND_IN.http.get(URL);
        assertEquals(r.toString(), 200, r.status);
        return r.json().getAsJsonObject();
    }

    /**
     * Returns the first configuration with that name, or null, which the delete check relies on.
     */
    private static JsonObject byName(JsonObject list, String name) {
        for (JsonElement c : list.getAsJsonArray("configurations")) {
            if (name.equals(c.getAsJsonObject().get("configName").getAsString())) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> targetLocales(JsonObject config) {
        List<String> locales = new ArrayList<String>();
        // targetInfos comes back as a string, so it is parsed again; LANGUAGES + de_de is cut to
        // de_de.
        for (JsonElement t : new JsonParser().parse(config.get("targetInfos").getAsString()).getAsJsonArray()) {
            locales.add(t.getAsJsonObject().get("cqLocalePath").getAsString().substring(LANGUAGES.length()));
        }
        return locales;
    }

    @Test
    public void listSaveEachTypeSaveChangedDelete() throws Exception {
        // Later counts are checked against this value, since other tests add configurations to the
        // same repository.
        int before = list().get("configCount").getAsInt(); // the list is cached from here on
        // An empty id makes each save create a new configuration.
        for (String type : new String[] {"CONTENT", "DICTIONARY", "DIGITAL_ASSET", "MEDIA_FILE", "TAG"}) {
            assertTrue(save(config("", "J1 " + type, type, LANGUAGES + "en",
                    "/content/j1/de", "de_de", "de-DE", "/content/j1/fr", "fr_fr", "fr-FR")).get("success").getAsBoolean());
        }
        JsonObject saved = list();
        assertEquals(before + 5, saved.get("configCount").getAsInt());
        for (String type : new String[] {"CONTENT", "DICTIONARY", "DIGITAL_ASSET", "MEDIA_FILE", "TAG"}) {
            JsonObject c = byName(saved, "J1 " + type);
            assertEquals(type, c.get("configType").getAsString());
            assertEquals("English (*)", c.get("sourceLocale").getAsString());
            assertEquals("[de_de, fr_fr]", targetLocales(c).toString());
            // Only DIGITAL_ASSET and MEDIA_FILE keep the posted file types; the other types are
            // listed with an empty string.
            assertEquals(type.startsWith("DIGITAL") || type.startsWith("MEDIA") ? "[\"txt\",\"docx\"]" : "", c.get("fileTypes").getAsString());
        }

        String id = byName(saved, "J1 CONTENT").get("configId").getAsString();
        // Saving with the existing id changes that configuration: the count stays at before + 5
        // and fr_fr is replaced by es_es.
        save(config(id, "J1 CONTENT changed", "CONTENT", LANGUAGES + "en",
                "/content/j1/de", "de_de", "de-DE", "/content/j1/es", "es_es", "es-ES"));
        JsonObject changed = list();
        assertEquals(before + 5, changed.get("configCount").getAsInt());
        assertEquals(id, byName(changed, "J1 CONTENT changed").get("configId").getAsString());
        assertEquals("[de_de, es_es]", targetLocales(byName(changed, "J1 CONTENT changed")).toString());

        String tag = byName(changed, "J1 TAG").get("configId").getAsString();
        // Deletion is a POST with delete=true and a list of ids in place of configuration objects.
        StandInHttp.Response deleted = STAND_IN.http.call("POST", URL + "?delete=true", "{\"configurations\":[\"" + tag + "\"]}", "application/json");
        assertEquals("{\"success\":true}", deleted.body);
        assertEquals(before + 4, list().get("configCount").getAsInt());
        assertEquals(null, byName(list(), "J1 TAG"));
    }

    /** A blank id deletes nothing, and what a failed save left unsaved is not stored by a later save. */
    @Test
    public void blankDeleteAndFailedSaveChangeNothing() throws Exception {
        // Counts the configuration nodes in the repository directly, not through the list.
        long before = configNodes();
        // The BOGUS type is the failed save, so its response is left unchecked.
        STAND_IN.http.postJson(URL, config("", "Bogus", "BOGUS", LANGUAGES + "en"));
        StandInHttp.Response deleted = STAND_IN.http.call("POST", URL + "?delete=true", "{\"configurations\":[\"\"]}", "application/json");
        assertEquals("{\"success\":true}", deleted.body);
        assertTrue(save(config("", "After", "CONTENT", LANGUAGES + "en")).get("success").getAsBoolean());
        // Only After adds a node; the bogus configuration is not stored alongside it.
        assertEquals(before + 1, configNodes());
    }

    private static long configNodes() {
        long[] count = new long[1];
        // The one-element array lets the lambda hand its count back out.
        STAND_IN.aem.runLocked(() -> count[0] = Iterators.size(STAND_IN.aem.context.resourceResolver().getResource("/etc/dalverix/configuration").listChildren()));
        return count[0];
    }

    @Test
    public void saveWithoutConfigurationsAnswersNoSuccess() throws Exception {
        // The body has no configurations key.
        assertFalse(save("{\"config\":[]}").get("success").getAsBoolean());
    }

    /** A config whose source locale is empty or gone is listed without one; the list does not fail. */
    @Test
    public void configWithoutSourceLocaleIsListed() throws Exception {
        save(config("", "No locale", "CONTENT", "", "/content/x/de", "de_de", "de-DE"));
        // An empty source locale and a locale path with no matching language must both be listed
        // as JSON null without failing the list.
        save(config("", "Gone locale", "DIGITAL_ASSET", LANGUAGES + "xx_gone", "/content/x/de", "de_de", "de-DE"));
        JsonObject listed = list();
        assertTrue(byName(listed, "No locale").get("sourceLocale").isJsonNull());
        assertTrue(byName(listed, "Gone locale").get("sourceLocale").isJsonNull());
    }

    /** A change made to the configuration subtree outside the servlet (here a removed property) shows in the next list. */
    @Test
    public void changeMadeElsewhereShowsInNextList() throws Exception {
        // The fixed id becomes the node name, which gives the property path removed below.
        save(config("elsewhere", "Elsewhere", "CONTENT", LANGUAGES + "en", "/content/e/de", "de_de", "de-DE"));
        // Listing first makes the list hold the value before it is removed outside the servlet.
        assertEquals("published", byName(list(), "Elsewhere").get("retrievalType").getAsString());
        STAND_IN.aem.runLocked(() -> {
            try {
                Session session = STAND_IN.aem.context.resourceResolver().adaptTo(Session.class);
                session.getProperty("/etc/dalverix/configuration/elsewhere/retrievalType").remove();
                session.save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JsonElement retrievalType = null;
        // Polls the list every 100 ms for up to 10 seconds, because the removal may show only
        // after a delay; the loop stops at the first null.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            retrievalType = byName(list(), "Elsewhere").get("retrievalType");
            if (retrievalType.isJsonNull()) {
                break;
            }
        }
        // On timeout, the message shows the last value seen.
        assertTrue("still " + retrievalType, retrievalType.isJsonNull());
    }
}
