/*
 * Drives the submission management endpoints (the paged submission list, bulk cancel, the live
 * log, forced download and component locking) against an AemStandIn server started once in
 * start(). Before the server starts, a temporary folder is registered through the
 * dalverix.stub.dir property and filled with a project file and one uploaded file, and a generated
 * JSON import adds 110 NEW submissions under a bulk folder. An OSGi event handler collects
 * submission-cancelled events into a shared list. Cancel finishes after its HTTP response, so
 * tests poll the live log with awaitLog and poll the event list rather than asserting at once. All
 * tests share one server and one live log, so log lookups match by message prefix, not by
 * position.
 */
package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.event.SubmissionCancelledEventEmitter;
import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** J10 submissions list, J15 bulk cancel, J16 live log, J17 locked components. */
public class SubmissionsManagementTest {

    /**
     * As a class rule it wraps start() and stop(), so the folder exists before the server starts
     * and is removed only after the server stops.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Base list query; tests append filters such as pathField.
     */
    private static final String LIST = "/services/dalverix/submission/fileStatus.json?start=0&limit=10";
    private static final String LOCKED = "/services/dalverix/components/locked";
    /**
     * The same path is written under p1/files in start(), so the cancel test can check that the
     * file is removed.
     */
    private static final String CART_FILE = "/content/shop/en/cart-22222_de_de.xml";

    /**
     * Copy-on-write because the handler may append on another thread while the test thread polls
     * and reads.
     */
    private static final List<Event> EVENTS = new CopyOnWriteArrayList<Event>();
    private static AemStandIn aem;
    private static StandInHttp http;
    private static File stubDir;

    @BeforeClass
    public static void start() throws Exception {
        stubDir = TMP.newFolder("stub");
        // Set before the server starts; the project file and the uploaded file written below live
        // in this folder.
        System.setProperty("dalverix.stub.dir", stubDir.getPath());
        write("projects/p1.properties", "name=Site\nuserId=user1\nuserSecret=secret1\ntargetLocales=de-DE,fr-FR\n");
        write("p1/files" + CART_FILE, "<xml/>");
        StringBuilder bulk = new StringBuilder("{\"/etc/dalverix/submissions/content/bulk\": {\"jcr:primaryType\": \"sling:Folder\"");
        // 110 nodes, more than the 100 the comment gives as Oak's read-ahead, so a total taken
        // from the first batch alone would come out as 100 instead of 110, as
        // countsAllMatchesBeyondOaksReadAhead checks.
        for (int i = 0; i < 110; i++) { // more than Oak reads ahead (100)
            bulk.append(String.format(",\"p%d\": {\"jcr:primaryType\": \"sling:Folder\", \"de_de\": {\"jcr:primaryType\": \"nt:unstructured\","
                    + " \"configType\": \"CONTENT\", \"sourcePath\": \"/content/bulk/p%d\", \"target_locale\": \"de_de\", \"state\": \"NEW\"}}", i, i));
        }
        File bulkFile = TMP.newFile("bulk.json");
        // The two closing braces end the bulk folder object and the outer object opened in the
        // StringBuilder's initial text.
        Files.write(bulkFile.toPath(), bulk.append("}}").toString().getBytes(StandardCharsets.UTF_8));
        // The server loads the site content first, then the generated bulk import.
        aem = AemStandIn.start(0, "submissions/site.json", bulkFile.getPath());
        http = new StandInHttp(aem);
        // Registered with the event-topic property so that only submission-cancelled events reach
        // the list.
        aem.context.registerService(EventHandler.class, new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                EVENTS.add(event);
            }
        }, EventConstants.EVENT_TOPIC, SubmissionCancelledEventEmitter.EVENT_TOPIC);
    }

    @AfterClass
    public static void stop() {
        // Guards against a start() that failed before the server was assigned.
        if (aem != null) {
            aem.stop();
        }
    }

    @Test
    public void listsSubmissionsPagedFilteredAndSorted() throws Exception {
        String site = "&pathField=/content/site";
        // list returns the total match count followed by the page's rows; three matches under
        // /content/site give two rows from start 0 and the remaining one from start 2, which shows
        // paging over the sorted result.
        assertEquals("3 [About Us de_de Completed, Home Page fr_fr New]", list("start=0&limit=2&sort=jcrTitle&dir=ASC" + site));
        assertEquals("3 [Home Page de_de In translation]", list("start=2&limit=2&sort=jcrTitle&dir=ASC" + site));
        // Repeated states parameters combine, so PUSHED or NEW keeps two of the three rows.
        assertEquals("2 [Home Page de_de In translation, Home Page fr_fr New]", list("start=0&limit=9&sort=target_locale&dir=ASC&states=PUSHED&states=NEW" + site));
        // titleField matches regardless of case ("hoME" finds Home Page), and DESC reverses the
        // locale order.
        assertEquals("2 [Home Page fr_fr New, Home Page de_de In translation]", list("start=0&limit=9&sort=target_locale&dir=DESC&titleField=hoME" + site));
        // pathField need not start at the root: the fragment en/about still selects the About Us
        // page.
        assertEquals("1 [About Us de_de Completed]", list("start=0&limit=9&locale=de_de&pathField=en/about"));
        // mysubmissions=true with submitter=bob keeps only that submitter's row.
        assertEquals("1 [Home Page de_de In translation]", list("start=0&limit=9&mysubmissions=true&submitter=bob" + site));
        assertEquals("2 [About Us de_de Completed, Home Page fr_fr New]", list("start=0&limit=9&sort=jcrTitle&dir=ASC&submitter=BO" + site));
        // In the raw record, target_locale holds the display label and targetPath the derived
        // target page, while locale, which list reads, holds the code.
        JsonObject record = http.get(LIST + "&pathField=/content/site/en/about").json().getAsJsonObject()
                .getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals("German (Germany) /content/site/de/about",
                record.get("target_locale").getAsString() + " " + record.get("targetPath").getAsString());
    }

    @Test
    public void countsAllMatchesBeyondOaksReadAhead() throws Exception {
        // results is the full match count, not the page size: the query's limit is 10, yet the
        // total must be 110.
        assertEquals(110, http.get(LIST + "&pathField=/content/bulk/").json().getAsJsonObject().get("results").getAsInt());
    }

    @Test
    public void blankPathOrTitleDoesNotFilter() throws Exception {
        // Whitespace-only pathField and titleField (%20) must give the same total and first row as
        // no filter at all.
        assertEquals(list("start=0&limit=1"), list("start=0&limit=1&pathField=%20&titleField=%20"));
    }

    @Test
    public void cancelRemovesTheFileMarksCanceledSendsTheEventAndTellsTheLiveLog() throws Exception {
        // Precondition: the uploaded file exists before the cancel.
        assertTrue(new File(stubDir, "p1/files" + CART_FILE).exists());
        assertEquals(200, cancel(CART_FILE, "/content/shop/en/cart").status);
        // The HTTP response comes back before the cancel completes, so the outcome is read from
        // the live log.
        JsonObject entry = awaitLog("Submission for file \"" + CART_FILE + "\" was successfully canceled");
        assertFalse(entry.get("error").getAsBoolean());
        assertFalse(new File(stubDir, "p1/files" + CART_FILE).exists());
        assertEquals("1 [Cart de_de Canceled]", list("start=0&limit=9&pathField=/content/shop"));
        // Waits up to 50 × 100 ms for the event before reading the first one.
        for (int i = 0; i < 50 && EVENTS.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(CART_FILE, EVENTS.get(0).getProperty("submission.fileUri"));
        // The target path is the source page with the en segment replaced by de.
        assertEquals("/content/shop/de/cart", EVENTS.get(0).getProperty("submission.targetPath"));
    }

    @Test
    public void cancelWithoutItsConfigurationIsLoggedAndKeepsTheSubmission() throws Exception {
        // No project configuration covers /content/gone, so the cancel is logged as an error and
        // the submission stays In translation.
        cancel("/content/gone/en/page-33333_de_de.xml", "/content/gone/en/page");
        JsonObject entry = awaitLog("Cancel submission for fileUri=\"/content/gone/en/page-33333_de_de.xml\"");
        assertTrue(entry.get("error").getAsBoolean());
        assertEquals("1 [Gone de_de In translation]", list("start=0&limit=9&pathField=/content/gone"));
    }

    @Test
    public void liveLogGivesTheEntriesAfterTheGivenOne() throws Exception {
        cancel("/first.xml", "/first");
        cancel("/second.xml", "/second");
        // Neither URI has a submission, so each cancel only writes its own log entry, which is
        // enough to test the live log's ordering.
        JsonObject first = awaitLog("No submissions are found by fileUri=\"/first.xml\"");
        awaitLog("No submissions are found by fileUri=\"/second.xml\"");
        // An entry's timestamp and messageHashCode identify it; the endpoint returns only entries
        // after that one.
        String after = http.get("/services/dalverix/submission/logs/new?timestamp=" + first.get("timestamp").getAsLong()
                + "&hashCode=" + first.get("messageHashCode").getAsInt()).body;
        assertFalse(after, after.contains("/first.xml"));
        assertTrue(after, after.contains("/second.xml"));
    }

    @Test
    public void failedForcedDownloadIsToldAsAnError() throws Exception {
        // A node path that does not exist makes the download answer 500 and write an error entry
        // to the live log.
        assertEquals(500, http.post("/services/dalverix/submission/bulk/download", "nodePaths", "/etc/dalverix/submissions/none").status);
        assertTrue(awaitLog("Downloading /etc/dalverix/submissions/none failed.").get("error").getAsBoolean());
    }

    @Test
    public void locksAndUnlocksAComponentOfATargetPage() throws Exception {
        String page = "/content/site/de/home";
        // isTarget says the page lies in a target-locale tree; lockedProperties are paths relative
        // to the page.
        assertEquals("{\"isTarget\":true,\"lockedProperties\":[]}", http.get(LOCKED + "?pagePath=" + page).body);
        // Posting the same element toggles the lock: this first call locks it, and the same call
        // further down unlocks it.
        assertEquals("{\"locked\":true}", http.post(LOCKED, "pagePath", page, "elementPath", page + "/jcr:content/par/text").body);
        // Locking the component records its text property, listed relative to the page.
        assertEquals("{\"isTarget\":true,\"lockedProperties\":[\"jcr:content/par/text/text\"]}", http.get(LOCKED + "?pagePath=" + page).body);
        assertEquals("{\"locked\":false}", http.post(LOCKED, "pagePath", page, "elementPath", page + "/jcr:content/par/text").body);
        assertEquals("{\"isTarget\":true,\"lockedProperties\":[]}", http.get(LOCKED + "?pagePath=" + page).body);
    }

    @Test
    public void lockedPropertiesOfPagesThatAreNoTargetOrHaveRegexCharactersInTheTargetPath() throws Exception {
        assertEquals("{\"isTarget\":false,\"lockedProperties\":[]}", http.get(LOCKED + "?pagePath=/content/site/en/home").body);
        // The parentheses must be matched literally, not as a regex group, for this page to be
        // recognized as a target.
        assertEquals("{\"isTarget\":true,\"lockedProperties\":[]}", http.get(LOCKED + "?pagePath=/content/site/fr(ch)/home").body);
    }

    @Test
    public void refusesAnElementOutsideThePage() throws Exception {
        String page = "/content/site/de/home";
        // Each must be refused: a sibling whose path only starts with the page path, the page
        // itself, and an unrelated path.
        for (String element : new String[] {"/content/site/de/homepage/jcr:content", page, "/content/other"}) {
            StandInHttp.Response r = http.post(LOCKED, "pagePath", page, "elementPath", element);
            assertEquals(element, 400, r.status);
            assertTrue(r.body, r.body.contains("Component should be located under the specified page"));
        }
    }

    /** "total [title locale state, ...]" of a fileStatus.json query. */
    private static String list(String query) throws Exception {
        JsonObject result = http.get("/services/dalverix/submission/fileStatus.json?" + query).json().getAsJsonObject();
        List<String> rows = new ArrayList<String>();
        for (JsonElement r : result.getAsJsonArray("records")) {
            JsonObject o = r.getAsJsonObject();
            // Each row is the title, the locale code and the state's display label; results is the
            // total before paging.
            rows.add(o.get("jcrTitle").getAsString() + " " + o.get("locale").getAsString() + " " + o.get("state").getAsString());
        }
        return result.get("results").getAsInt() + " " + rows;
    }

    private static StandInHttp.Response cancel(String fileUri, String sourcePath) throws Exception {
        return http.post("/services/dalverix/submission/bulk/cancel", "cancelSubmissions",
                "[{\"fileUri\": \"" + fileUri + "\", \"sourcePath\": \"" + sourcePath + "\", \"locale\": \"de_de\"}]");
    }

    /** The live log entry whose message starts so, waited for (cancel runs in the background). */
    private static JsonObject awaitLog(String start) throws Exception {
        // Polls up to 100 times at 100 ms, reading the whole log from the start each time
        // (timestamp and hashCode zero).
        for (int i = 0; i < 100; i++) {
            JsonArray entries = http.get("/services/dalverix/submission/logs/new?timestamp=0&hashCode=0").json().getAsJsonArray();
            for (JsonElement e : entries) {
                if (e.getAsJsonObject().get("message").getAsString().startsWith(start)) {
                    return e.getAsJsonObject();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No live log entry " + start);
    }

    private static void write(String path, String text) throws Exception {
        File f = new File(stubDir, path);
        f.getParentFile().mkdirs();
        // Writing a one-line list adds a line separator after the text.
        Files.write(f.toPath(), Collections.singletonList(text), StandardCharsets.UTF_8);
    }
}
