package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalverix.event.TranslationsDownloadedEventEmitter;
import com.dalverix.services.DownloadSite;
import com.dalverix.standin.StandInHttp.Response;
import com.day.cq.dam.api.Asset;
import com.day.cq.wcm.api.Revision;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Translations coming back (J11-J14, J17, J24, J31): the site's pages, plain node, dictionary, assets with their media
 * files and tag are sent for German once; each test works on content of its own.
 */
public class DownloadJobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static DownloadSite site;
    /**
     * Copy-on-write, so event() can iterate while the handler appends.
     */
    private static final List<Event> events = new CopyOnWriteArrayList<Event>();
    private static final String[] PAGES = {"about", "contact", "team", "jobs", "press", "legal", "data"};

    @BeforeClass
    public static void sendSite() throws Exception {
        // Set before the site starts and cleared in stop, so the value stays within this class.
        System.setProperty("aem.scheduler.seconds", "3600");
        // The exclusion shows in the about page's text, where the link into private keeps its
        // English target.
        Map<String, Object> rewriter = new HashMap<String, Object>();
        rewriter.put("excluded.paths", "/content/site/en/private"); // one path: a single string
        site = new DownloadSite(tmp.newFolder(), Collections.singletonMap("com.dalverix.content.impl.processors.UrlDataRewriter", rewriter));
        // events::add serves as the handler, subscribed only to the translations-downloaded topic.
        site.aem.context.registerService(EventHandler.class, events::add, EventConstants.EVENT_TOPIC, TranslationsDownloadedEventEmitter.EVENT_TOPIC);
        List<String> pages = new ArrayList<String>();
        for (String page : PAGES) {
            pages.add("/content/site/en/" + page);
        }
        // Four sends, one per kind of content; all the pages go together in one call.
        site.send("Pages", pages.toArray(new String[0]));
        site.send("Dictionary", "/apps/site/i18n");
        site.send("Assets", "/content/dam/site/en/brochure.txt", "/content/dam/site/en/flyer.txt");
        site.send("Tags", "/content/cq:tags/site/news");
        // Tests start only once each submission is PUSHED; a submission is addressed by its source
        // path plus /de.
        for (String page : pages) {
            site.await(page + "/de", "PUSHED");
        }
        // The brochure has two submissions, its metadata and its media file as de.file; the flyer
        // is awaited only as a media file.
        for (String s : new String[] {"/apps/site/i18n/en/de", "/content/dam/site/en/brochure.txt/de", "/content/dam/site/en/brochure.txt/de.file",
                "/content/dam/site/en/flyer.txt/de.file", "/content/cq:tags/site/news/de"}) {
            site.await(s, "PUSHED");
        }
    }

    @AfterClass
    public static void stop() {
        // Runs even when sendSite failed; site is null only if building the DownloadSite itself
        // failed.
        System.clearProperty("aem.scheduler.seconds");
        if (site != null) {
            site.aem.stop();
        }
    }

    /** J13: each kind of content comes back into the German copy, processed, PULLED with its applied date; J31 success. */
    @Test
    public void callbackAppliesTranslationOfEachKind() throws Exception {
        // The arguments after the flag are source and translated text in pairs; false marks the
        // file complete and true partial, as the later tests show.
        site.translate("/content/site/en/about/de", false, "About us", "Über uns", "Welcome", "Willkommen", "Read the", "Lies die",
                "contact page", "Kontaktseite");
        site.translate("/content/site/en/data/de", false, "Closed on Sundays", "Sonntags geschlossen");
        site.translate("/apps/site/i18n/en/de", false, ">Hello<", ">Hallo<", ">Goodbye<", ">Auf Wiedersehen<");
        site.translate("/content/dam/site/en/brochure.txt/de", false, ">Brochure<", ">Broschüre<");
        site.translate("/content/dam/site/en/brochure.txt/de.file", false, "Our products", "Unsere Produkte");
        for (String s : new String[] {"/content/site/en/about/de", "/content/site/en/data/de", "/apps/site/i18n/en/de",
                "/content/dam/site/en/brochure.txt/de", "/content/dam/site/en/brochure.txt/de.file"}) {
            // Each callback must answer 200, and await returns the submission's properties once it
            // is PULLED, with applied as a Calendar.
            assertEquals(s, 200, site.http.get(site.callback(s)).status);
            assertTrue(s, site.await(s, "PULLED").get("applied") instanceof Calendar);
        }

        // The German copy sits beside the English one: /content/site/en/about becomes
        // /content/site/de/about.
        Map<String, Object> page = site.props("/content/site/de/about/jcr:content");
        assertEquals("Über uns", page.get("jcr:title"));
        assertEquals("de", page.get("jcr:language"));
        assertEquals("Willkommen", site.props("/content/site/de/about/jcr:content/par/title").get("jcr:title"));
        // The contact link moves to the German tree; the link under the excluded private path
        // keeps its English target, and its text, which had no pair, stays untranslated.
        assertEquals("<p>Lies die <a href=\"/content/site/de/contact.html\">Kontaktseite</a> and the <a href=\"/content/site/en/private/terms.html\">"
                + "terms</a></p>", site.props("/content/site/de/about/jcr:content/par/text").get("text"));
        // Revisions are read inside site.jcr and collected into the list for the check after.
        List<String> revisions = new ArrayList<String>();
        site.jcr(resolver -> {
            for (Revision revision : site.aem.context.pageManager().getRevisions("/content/site/de/about", null)) {
                revisions.add(revision.getLabel());
            }
        });
        // Applying the translation leaves a revision on the German page whose label starts with
        // Dalverix translation at.
        assertTrue(revisions.toString(), revisions.stream().anyMatch(label -> label.startsWith("Dalverix translation at")));
        assertEquals("Sonntags geschlossen", site.props("/content/site/de/data").get("note"));
        assertEquals("Hallo", site.props("/apps/site/i18n/de/greeting").get("sling:message"));
        assertEquals("Auf Wiedersehen", site.props("/apps/site/i18n/de/farewell").get("sling:message"));
        assertEquals("Broschüre", site.props("/content/dam/site/de/brochure.txt/jcr:content/metadata").get("dc:title"));
        // The one-element array carries the rendition text out of the lambda.
        String[] rendition = {null};
        site.jcr(resolver -> rendition[0] = IOUtils.toString(resolver.getResource("/content/dam/site/de/brochure.txt").adaptTo(Asset.class)
                .getOriginal().getStream(), "UTF-8"));
        assertEquals("Unsere Produkte", rendition[0]);

        // Events carry the source page path without /de; forceDownload is false for a callback,
        // unlike the bulk download below.
        Event downloaded = event("/content/site/en/about", "SUCCESS");
        assertEquals(false, downloaded.getProperty("operation.forceDownload"));
        assertEquals("/content/site/de/about", downloaded.getProperty("submission.targetPath"));
        assertTrue(downloaded.getProperty("submission.submitted") instanceof Date);
    }

    /** J11 around a callback, on a tag: its titles come back for the locale. */
    @Test
    public void progressBeforeAndAfterTranslation() throws Exception {
        // The fileUri stored on the submission is URL-encoded into the progress query.
        String progress = "/services/dalverix/submission/progressStatus.json?locale=de&fileUri="
                + URLEncoder.encode((String) site.submission("/content/cq:tags/site/news/de").get("fileUri"), "UTF-8");
        JsonObject before = site.http.get(progress).json().getAsJsonObject();
        assertEquals(0.0, before.get("progress").getAsDouble(), 0);
        // 3 matches the words of the tag's title and description, News and All news, which are
        // translated below.
        assertEquals(3, before.get("wordCount").getAsInt());

        site.translate("/content/cq:tags/site/news/de", false, ">News<", ">Nachrichten<", ">All news<", ">Alle Nachrichten<");
        site.http.get(site.callback("/content/cq:tags/site/news/de"));
        // After the callback, the progress reads 1.0, the whole file done.
        assertEquals(1.0, site.http.get(progress).json().getAsJsonObject().get("progress").getAsDouble(), 0);
        Map<String, Object> tag = site.props("/content/cq:tags/site/news");
        assertEquals("Nachrichten", tag.get("jcr:title.de"));
        assertEquals("Alle Nachrichten", tag.get("jcr:description.de"));
        // The translations go into .de-suffixed properties on the source tag itself, and jcr:title
        // keeps its English value.
        assertEquals("News", tag.get("jcr:title"));
    }

    /** The callback applies only a completed file, unless the service says prepublished; a partial one stays PUSHED. */
    @Test
    public void callbackAppliesPartialTranslationOnlyWhenPrepublished() throws Exception {
        site.translate("/content/site/en/team/de", true, "Our team", "Unser Team");
        site.http.get(site.callback("/content/site/en/team/de"));
        // Without prepublished the partial file is not applied: applied stays null and the German
        // title stays English.
        assertNull(site.submission("/content/site/en/team/de").get("applied"));
        assertEquals("Our team", site.props("/content/site/de/team/jcr:content").get("jcr:title"));

        // With publishStatus=prepublished the partial file is applied while the state stays
        // PUSHED.
        site.http.get(site.callback("/content/site/en/team/de", "publishStatus=prepublished"));
        Map<String, Object> submission = site.submission("/content/site/en/team/de");
        assertEquals("PUSHED", submission.get("state"));
        assertNotNull(submission.get("applied"));
        assertEquals("Unser Team", site.props("/content/site/de/team/jcr:content").get("jcr:title"));
        // The team text had no pair in the partial translation, so it keeps its English value.
        assertEquals("We are five people", site.props("/content/site/de/team/jcr:content/par/text").get("text"));
    }

    /** A wrong token answers 404 and changes nothing, though the translation is complete. */
    @Test
    public void callbackWithWrongTokenChangesNothing() throws Exception {
        site.translate("/content/site/en/press/de", false, "Press releases", "Pressemitteilungen");
        // The pattern swaps only the token value, stopping at the next &.
        Response response = site.http.get(site.callback("/content/site/en/press/de").replaceFirst("token=[^&]*", "token=wrong"));
        assertEquals(404, response.status);
        assertEquals("PUSHED", site.submission("/content/site/en/press/de").get("state"));
        // The press text still holds its English value despite the complete translation.
        assertEquals("Press releases", site.props("/content/site/de/press/jcr:content/par/text").get("text"));
    }

    /** J14 forces the download of a partial translation; a path with no submission is an error of the response and the log. */
    @Test
    public void bulkDownloadAppliesPartialTranslation() throws Exception {
        site.translate("/content/site/en/jobs/de", true, "We are hiring", "Wir stellen ein");
        // Two nodePaths values: the first has a submission and the second does not; the 500 comes
        // from the second, while the first is still applied.
        Response response = site.http.post("/services/dalverix/submission/bulk/download",
                "nodePaths", DownloadSite.SUBMISSIONS + "/content/site/en/jobs/de", "nodePaths", DownloadSite.SUBMISSIONS + "/none");
        assertEquals(500, response.status);
        assertEquals("Wir stellen ein", site.props("/content/site/de/jobs/jcr:content/par/text").get("text"));
        // The title had no translation pair, so it keeps its source text, Jobs.
        assertEquals("Jobs", site.props("/content/site/de/jobs/jcr:content").get("jcr:title"));
        assertNotNull(site.submission("/content/site/en/jobs/de").get("applied"));
        // A force download marks its event with forceDownload true.
        assertEquals(true, event("/content/site/en/jobs", "SUCCESS").getProperty("operation.forceDownload"));
        List<String> log = new ArrayList<String>();
        // Each log entry becomes "<error flag> <message>", so whole lines can be compared.
        for (JsonElement entry : site.http.get("/services/dalverix/submission/logs/new?timestamp=0&hashCode=0").json().getAsJsonArray()) {
            log.add(entry.getAsJsonObject().get("error").getAsBoolean() + " " + entry.getAsJsonObject().get("message").getAsString());
        }
        // The missing path is logged as an error that names the full submissions path.
        assertTrue(log.toString(), log.contains("true Downloading " + DownloadSite.SUBMISSIONS + "/none failed. Submissions not found."));
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith("false Force download translation fileUri=\"/content/site/en/jobs-")));
    }

    /** A file the service no longer knows makes the submission FAILED, with a failure event (J31). */
    @Test
    public void unknownFileFailsSubmission() throws Exception {
        // Removes the file the service keeps for this submission; asserting the result of delete
        // keeps the test from passing when there was no file.
        assertTrue(site.sourceFile("/content/site/en/legal/de").delete());
        site.http.get(site.callback("/content/site/en/legal/de"));
        assertEquals("FAILED", site.submission("/content/site/en/legal/de").get("state"));
        // event() throws when no such event arrives, so the call is itself the assertion.
        event("/content/site/en/legal", "ERROR");
    }

    /** A media file whose German asset is gone fails its submission, not the request. */
    @Test
    public void mediaFileWithoutTargetAssetFails() throws Exception {
        site.translate("/content/dam/site/en/flyer.txt/de.file", false, "Summer sale", "Sommerschlussverkauf");
        site.jcr(resolver -> {
            // The German asset is removed after the translation is ready and before the callback.
            resolver.delete(resolver.getResource("/content/dam/site/de/flyer.txt"));
            resolver.commit();
        });
        // The failure belongs to the submission, so the request still answers 200.
        assertEquals(200, site.http.get(site.callback("/content/dam/site/en/flyer.txt/de.file")).status);
        assertEquals("FAILED", site.submission("/content/dam/site/en/flyer.txt/de.file").get("state"));
        event("/content/dam/site/en/flyer.txt", "ERROR");
    }

    /** J17: a value in a locked property of the German copy survives the download. */
    @Test
    public void lockedPropertySurvivesDownload() throws Exception {
        site.jcr(resolver -> {
            // A local German edit, which the servlet below then marks locked.
            resolver.getResource("/content/site/de/contact/jcr:content/par/title").adaptTo(ModifiableValueMap.class).put("jcr:title", "Schreib uns!");
            resolver.commit();
        });
        // Marks the German title as locked for its page.
        Response locked = site.http.post("/services/dalverix/components/locked", "pagePath", "/content/site/de/contact",
                "elementPath", "/content/site/de/contact/jcr:content/par/title");
        assertEquals(locked.toString(), 200, locked.status);
        site.translate("/content/site/en/contact/de", false, "Write to us", "Schreiben Sie uns", "Mail us any time", "Mailen Sie uns jederzeit");
        site.http.get(site.callback("/content/site/en/contact/de"));
        site.await("/content/site/en/contact/de", "PULLED");
        // The locked title keeps the local edit, while the unlocked text on the same page takes
        // the translation.
        assertEquals("Schreib uns!", site.props("/content/site/de/contact/jcr:content/par/title").get("jcr:title"));
        assertEquals("Mailen Sie uns jederzeit", site.props("/content/site/de/contact/jcr:content/par/text").get("text"));
    }

    /** J12 for a page, and J24's datasource for a tag (translated in place) and a dictionary with its French branch missing. */
    @Test
    public void pageStatus() throws Exception {
        JsonObject record = site.http.get("/services/dalverix/submission/pageStatus.json?path=/content/site/en/press").json()
                .getAsJsonObject().get("records").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("/content/site/de/press", record.get("targetPath").getAsString());
        assertEquals("In Translation", record.get("pageStatus").getAsString());
        assertEquals(DownloadSite.SUBMISSIONS + "/content/site/en/press/de", record.get("nodePath").getAsString());

        JsonArray tag = site.http.get("/apps/site/ui/pagestatus.json?path=/content/cq:tags/site/news").json().getAsJsonArray();
        assertEquals("/content/cq:tags/site/news", tag.get(0).getAsJsonObject().get("targetPath").getAsString());
        JsonArray dictionary = site.http.get("/apps/site/ui/pagestatus.json?path=/apps/site/i18n/en").json().getAsJsonArray();
        // One entry each for French and German, with French first.
        assertEquals(2, dictionary.size());
        JsonObject french = dictionary.get(0).getAsJsonObject(); // no French branch yet: only its target path is missing
        assertEquals("French (*)", french.get("locale").getAsString());
        assertEquals("fr", french.get("name").getAsString());
        assertTrue(french.get("targetPath").isJsonNull());
        assertEquals("/apps/site/i18n/de", dictionary.get(1).getAsJsonObject().get("targetPath").getAsString());
    }

    /**
     * Polls the shared list up to 50 times at 100 ms, about five seconds, and returns the first
     * event with that source path and status; otherwise it fails, listing the events seen.
     */
    private static Event event(String sourcePath, String status) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            for (Event e : events) {
                if (sourcePath.equals(e.getProperty("submission.sourcePath")) && status.equals(e.getProperty("operation.status"))) {
                    return e;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + status + " event for " + sourcePath + " in " + events);
    }
}
