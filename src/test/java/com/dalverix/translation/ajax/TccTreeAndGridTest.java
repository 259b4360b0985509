/*
 * Checks the tree and grid JSON behind the translation control centre, requested through Sling
 * selectors (tree.tcc, tree.dalverix, strings.tcc, strings.dalverix) on the content loaded from
 * tcc/site.json. Each test fetches an array, usually indexes it by name or sourcePath with by, and
 * asserts single fields. Date fields are compared with date(), which formats an instant in the
 * JVM's default time zone. One test adds a broken site configuration through the configuration
 * endpoint and deletes it in finally, so the server shared by all tests returns to its loaded
 * state.
 */
package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dalverix.standin.StandInHttp;
import com.dalverix.standin.StandInRule;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * J20 tree for the translation control centre, J21 tree, J22 control-centre grid (pages, dictionaries, with and
 * without locale), J23 string properties, on the site of tcc/site.json. Its submissions are stored as
 * JcrSubmissionDao writes them, as a send would leave them.
 */
public class TccTreeAndGridTest {

    /**
     * Started once for the class with the tcc/site.json content.
     */
    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("/tcc/site.json");

    private static JsonArray getArray(String url) throws Exception {
        StandInHttp.Response r = STAND_IN.http.get(url);
        // r.toString() is the failure message, so a non-200 answer shows the response.
        assertEquals(r.toString(), 200, r.status);
        return r.json().getAsJsonArray();
    }

    /** The array's objects by the value of their key. */
    private static Map<String, JsonObject> by(String key, JsonArray array) {
        // A later object with the same key replaces an earlier one, so the keys used must be
        // unique within the array.
        Map<String, JsonObject> map = new HashMap<String, JsonObject>();
        for (JsonElement e : array) {
            map.put(e.getAsJsonObject().get(key).getAsString(), e.getAsJsonObject());
        }
        return map;
    }

    private static String date(String iso) {
        // Twelve-hour clock with an AM/PM marker, in the JVM's default time zone.
        return new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(Date.from(java.time.Instant.parse(iso)));
    }

    private static String languages(JsonObject node) {
        StringBuilder s = new StringBuilder();
        for (JsonElement l : node.getAsJsonArray("languages")) {
            // Each language becomes "code=name;", so two languages give "de_de=German
            // (Germany);fr_fr=French (France);" and none gives "".
            s.append(l.getAsJsonObject().get("code").getAsString()).append('=').append(l.getAsJsonObject().get("name").getAsString()).append(';');
        }
        return s.toString();
    }

    @Test
    public void tccTreeShowsThePathsToConfiguredContentAndDictionaries() throws Exception {
        // by path segment; configs with an empty or no source path show nothing
        assertEquals(ImmutableSet.of("site", "shop"), by("name", getArray("/content.tree.tcc.json")).keySet());
        assertEquals(ImmutableSet.of("en"), by("name", getArray("/content/shop.tree.tcc.json")).keySet());

        JsonArray site = getArray("/content/site.tree.tcc.json"); // not jcr:content, not the target "de"
        assertEquals(1, site.size());
        JsonObject en = site.get(0).getAsJsonObject();
        assertEquals("en", en.get("name").getAsString());
        assertEquals("CONTENT", en.get("type").getAsString());
        assertTrue(en.get("translatable").getAsBoolean());
        // The languages are the target locales of the content configuration that covers en.
        assertEquals("de_de=German (Germany);fr_fr=French (France);", languages(en));

        JsonObject dictionary = by("name", getArray("/apps/i18n.tree.tcc.json")).get("site");
        assertEquals("DICTIONARY", dictionary.get("type").getAsString());
        // Dictionary targets are language codes, not locale codes, with "(*)" as the country part
        // of the name.
        assertEquals("de=German (*);", languages(dictionary));
    }

    @Test
    public void treeListsEveryChildWithTheTargetsOfItsContentOrTagConfig() throws Exception {
        // Unlike the tcc tree, this tree lists every child, including jcr:content and the target
        // de, which makes three.
        Map<String, JsonObject> site = by("name", getArray("/content/site.tree.dalverix.json"));
        assertEquals(3, site.size());
        assertTrue(site.get("en").get("translatable").getAsBoolean());
        assertEquals("de_de=German (Germany);fr_fr=French (France);", languages(site.get("en")));
        // de is a target of the configuration, not its source, so it is not translatable.
        assertFalse(site.get("de").get("translatable").getAsBoolean());
        assertEquals("", languages(site.get("jcr:content")));

        JsonObject tag = by("name", getArray("/content/cq:tags.tree.dalverix.json")).get("site");
        // The tag configuration's targets include both nb_no and no_no, each listed with the same
        // name.
        assertEquals("de_de=German (Germany);nb_no=Norwegian (Norway);no_no=Norwegian (Norway);", languages(tag));
    }

    @Test
    public void gridListsChildPagesWithTargetAndSubmissionForALocale() throws Exception {
        Map<String, JsonObject> rows = by("name", getArray("/content/site/en.strings.tcc.json"));
        JsonObject about = rows.get("about");
        assertEquals("CONTENT", about.get("configType").getAsString());
        assertEquals("About us", about.get("title").getAsString());
        assertEquals("/content/site/en/about", about.get("sourcePath").getAsString());
        // Dates come as formatted text, compared through date(), not as raw instants.
        assertEquals(date("2024-01-03T10:00:00Z"), about.get("lastModified").getAsString());
        assertEquals("author1", about.get("lastModifiedBy").getAsString());
        assertEquals(date("2024-01-04T10:00:00Z"), about.get("lastReplicated").getAsString());
        // Without a locale parameter the row carries no target or submission fields.
        assertFalse(about.has("targetPath"));
        assertTrue(rows.get("news").get("lastModified").isJsonNull()); // a page never modified still gets its row

        // With locale=de_de, each row also gets the target page's fields and its submission's
        // fields.
        rows = by("name", getArray("/content/site/en.strings.tcc.json?locale=de_de"));
        about = rows.get("about");
        assertEquals("/content/site/de/about", about.get("targetPath").getAsString());
        assertEquals("Über uns", about.get("targetTitle").getAsString());
        assertEquals(date("2024-02-01T10:00:00Z"), about.get("lastTargetReplicated").getAsString());
        assertEquals("New", about.get("state").getAsString());
        assertEquals(date("2024-03-01T09:30:00Z"), about.get("timeSubmission").getAsString());
        assertTrue(about.get("timeApply").isJsonNull());
        assertEquals("author1", about.get("submitter").getAsString());
        // nodePath is the submissions root followed by the source path and the locale.
        assertEquals("/etc/dalverix/submissions/content/site/en/about/de_de", about.get("nodePath").getAsString());
        assertEquals("/content/site/en/about.xml", about.get("fileUri").getAsString());
        assertEquals("de_de", about.get("locale").getAsString());
        JsonObject news = rows.get("news"); // no target page yet, no submission
        assertEquals("/content/site/de/news", news.get("targetPath").getAsString());
        // The target path is derived even when no page exists there, but the target title and the
        // state need an existing page and a submission.
        assertFalse(news.has("targetTitle") || news.has("state"));

        about = by("name", getArray("/content/site/en.strings.tcc.json?locale=fr_fr")).get("about");
        assertEquals("/content/site/fr/about", about.get("targetPath").getAsString());
        // The fr target path is derived, but there is no submission for fr_fr.
        assertFalse(about.has("state"));
        // An empty locale counts as none, and ja_jp, which is not a target of the configuration,
        // also gives no targetPath.
        assertFalse(by("name", getArray("/content/site/en.strings.tcc.json?locale=")).get("about").has("targetPath"));
        assertFalse(getArray("/content/site/en.strings.tcc.json?locale=ja_jp").get(0).getAsJsonObject().has("targetPath"));
        // A path that no configuration covers gets an empty body, not an empty array.
        assertEquals("", STAND_IN.http.get("/content/site.strings.tcc.json").body); // no config covers it
    }

    @Test
    public void gridListsTheEnglishBranchesOfADictionaryWithTheirSubmission() throws Exception {
        // Indexed by sourcePath because dictionary rows are language branches such as the en
        // branch; there are two in all.
        Map<String, JsonObject> rows = by("sourcePath", getArray("/apps/i18n/site.strings.tcc.json"));
        assertEquals(2, rows.size());
        assertEquals("DICTIONARY", rows.get("/apps/i18n/site/en").get("configType").getAsString());
        assertFalse(rows.get("/apps/i18n/site/en").has("targetPath"));

        // For a dictionary the locale is a language code such as de, and the target path replaces
        // the en branch with de.
        JsonObject en = by("sourcePath", getArray("/apps/i18n/site.strings.tcc.json?locale=de")).get("/apps/i18n/site/en");
        assertEquals("/apps/i18n/site/de", en.get("targetPath").getAsString());
        assertEquals("Completed", en.get("state").getAsString());
        assertEquals(date("2024-03-02T15:45:00Z"), en.get("timeApply").getAsString());
        assertEquals("author2", en.get("submitter").getAsString());
        assertEquals("de", en.get("locale").getAsString());
    }

    /** The factory picks the dictionary assistant for any path under the config's source path; so must the assistant. */
    @Test
    public void dictionaryGridBelowTheSourcePathUsesTheCoveringConfig() throws Exception {
        // blog lies below the dictionary configuration's source path, and the grid still resolves
        // that configuration, returning blog's en branch with its de target.
        JsonArray rows = getArray("/apps/i18n/site/blog.strings.tcc.json?locale=de");
        assertEquals(1, rows.size());
        assertEquals("/apps/i18n/site/blog/en", rows.get(0).getAsJsonObject().get("sourcePath").getAsString());
        assertEquals("/apps/i18n/site/blog/de", rows.get(0).getAsJsonObject().get("targetPath").getAsString());
    }

    @Test
    public void stringPropertiesOfANode() throws Exception {
        Map<String, JsonObject> props = by("name", getArray("/content/site/en/about/jcr:content.strings.dalverix.json"));
        assertEquals("About us", props.get("jcr:title").get("text").getAsString());
        assertEquals("Who we are", props.get("subtitle").get("text").getAsString());
        // String values come through unchanged, pipe included; count, cq:lastModified and
        // jcr:primaryType are left out.
        assertEquals("a | b", props.get("keywords").get("text").getAsString());
        assertFalse(props.containsKey("count") || props.containsKey("cq:lastModified") || props.containsKey("jcr:primaryType"));
    }

    /** A child whose config lookup fails is logged under its own path, and its siblings still render. */
    @Test
    public void tccTreeLogsTheFailingChild() throws Exception {
        // The appender records events from the servlet's logger; the cast to the logback Logger
        // holds only while SLF4J is bound to logback.
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(TccTreeRenderingServlet.class);
        logger.addAppender(log);
        // targetInfos is JSON embedded as a string, and its cqLocalePath contains an unclosed "[",
        // so the configuration lookup for /content/site/en fails.
        String broken = "{\"configurations\":[{\"configId\":\"broken\",\"configName\":\"Broken\",\"configType\":\"CONTENT\","
                + "\"sourcePath\":\"/content/broken\",\"targetInfos\":\"[{\\\"cqLocalePath\\\":\\\"bad[/de\\\"}]\"}]}";
        try {
            assertEquals(200, STAND_IN.http.postJson("/services/translation/smtsiteconfig", broken).status);
            // While the broken configuration exists, the only child fails and is dropped, leaving
            // an empty array and a first logged message naming its path.
            assertEquals("[]", getArray("/content/site.tree.tcc.json").toString());
            assertEquals("Couldn't add subnode with path '/content/site/en' to TCC tree.", log.list.get(0).getFormattedMessage());
        } finally {
            logger.detachAppender(log);
            // Deleting by configId in finally restores the shared server for later tests even when
            // an assertion above fails.
            STAND_IN.http.postJson("/services/translation/smtsiteconfig?delete=true", "{\"configurations\":[\"broken\"]}");
        }
        // With the configuration gone, en renders again.
        assertEquals(1, getArray("/content/site.tree.tcc.json").size());
    }
}
