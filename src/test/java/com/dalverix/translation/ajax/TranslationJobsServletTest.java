/*
 * Tests the jobs endpoint from end to end: each test posts form parameters to JOBS, then polls the
 * vendor project's job JSON files under p1/jobs in the temporary folder until enough uploaded
 * source files appear. It then checks those uploaded files and the repository properties that the
 * send writes: submission states, language copies and asset copies. All tests share one AemStandIn
 * started once by start, with the site configurations saved through the config servlet and the
 * scheduler interval raised so no status checks run during the tests. The site and vendor folder
 * are shared, so each test uses its own job name; the other tests of this package reuse startSite
 * and the static helpers.
 */
package com.dalverix.translation.ajax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jcr.Node;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.Resource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J7 send for translation, J8 jobs list and J5 dictionaries list on a small site (translation/site.json) whose
 * site configurations are saved as a user saves them; the vendor project p1 lives in a temporary folder.
 */
public class TranslationJobsServletTest {

    /**
     * The same path sends for translation on POST and lists jobs on GET.
     */
    static final String JOBS = "/services/dalverix/classic/jobs";
    /**
     * Loaded in start as the original rendition of the brochure asset;
     * sendsAnAssetWithItsMediaFileByteForByte compares the uploaded .docx with these exact bytes.
     * Several of them are above 0x7F, so any step that handled the file as text would change them
     * and fail the test.
     */
    static final byte[] DOCX = {0x50, 0x4B, 0x03, 0x04, (byte) 0xFF, (byte) 0xFE, (byte) 0x80, 0x00, (byte) 0xC3, 0x28, 0x0A, (byte) 0xE2};

    /**
     * The folder exists before start runs and is removed after the class; its root is passed to
     * the application through the dalverix.stub.dir property.
     */
    @ClassRule
    public static final TemporaryFolder STUB = new TemporaryFolder();
    static AemStandIn aem;
    static StandInHttp http;

    @BeforeClass
    public static void start() throws Exception {
        // The rendition can only be loaded once the context exists, so startSite comes first.
        aem = startSite(STUB);
        http = new StandInHttp(aem);
        // Written under runLocked, like the other direct repository reads and writes in these
        // tests.
        aem.runLocked(() -> aem.context.load().binaryFile(new ByteArrayInputStream(DOCX),
                "/content/dam/site/brochure.docx/jcr:content/renditions/original", "application/msword"));
    }

    /** The stand-in on the test site, its configurations saved through the servlet; no scheduled status checks. */
    public static AemStandIn startSite(TemporaryFolder stub) throws Exception {
        // Project p1 gives the vendor credentials and the locales de-DE and fr-FR; the helpers
        // below read its jobs from p1/jobs and its uploads from p1/files.
        File projects = stub.newFolder("projects");
        Files.write(new File(projects, "p1.properties").toPath(),
                "name=Site\nuserId=user1\nuserSecret=secret1\ntargetLocales=de-DE,fr-FR\n".getBytes(StandardCharsets.UTF_8));
        // Set before AemStandIn.start so the started instance reads projects from this root.
        System.setProperty("dalverix.stub.dir", stub.getRoot().getPath());
        // A 3600 second interval keeps scheduled status checks out of the tests; the property is
        // cleared right after start, so it affects only this start.
        System.setProperty("aem.scheduler.seconds", "3600");
        AemStandIn started = AemStandIn.start(0, "/translation/site.json");
        System.clearProperty("aem.scheduler.seconds");
        // Saving the configurations through the servlet asserts its success body, so setup fails
        // at once if the save is rejected.
        try (InputStream configs = TranslationJobsServletTest.class.getResourceAsStream("/translation/configs.json")) {
            StandInHttp.Response saved = new StandInHttp(started).postJson("/services/translation/smtsiteconfig",
                    IOUtils.toString(configs, StandardCharsets.UTF_8));
            assertEquals("{\"success\":true}", saved.body);
        }
        return started;
    }

    @AfterClass
    public static void stop() {
        aem.stop();
    }

    @Test
    public void sendsAPageToANewJobWithLanguageCopiesAndPushedSubmissions() throws Exception {
        // targetLocaleCodes is repeated once per locale; the page path may carry the .html
        // extension.
        assertEquals(200, http.post(JOBS, "paths", "/content/site/en/contact.html", "targetLocaleCodes", "de",
                "targetLocaleCodes", "fr", "jobName", "Contact").status);

        // Two files, one per locale; without the authorize parameter the job awaits authorization.
        JsonObject job = awaitJob(STUB, "Contact", 2);
        assertEquals("AWAITING_AUTHORIZATION", job.get("jobStatus").getAsString());
        String file = new String(file(STUB, job, "_de.xml"), StandardCharsets.UTF_8);
        // The page's HTML is escaped inside the uploaded XML, so "<p>" appears as "&lt;p&gt;".
        assertTrue(file, file.contains("&lt;p&gt;Write to us.&lt;/p&gt;") && file.contains(">Contact</string>"));
        assertTrue("a second mapping of the text component adds its property", file.contains(">Postal address</string>"));
        for (String locale : new String[] {"de", "fr"}) {
            // A submission node sits at /etc/dalverix/submissions plus the source path plus the
            // locale, and the language copy under /content/site/<locale> still holds the source
            // text.
            assertEquals("PUSHED", property("/etc/dalverix/submissions/content/site/en/contact/" + locale, "state"));
            assertEquals("<p>Write to us.</p>", property("/content/site/" + locale + "/contact/jcr:content/par/text", "text"));
        }
    }

    @Test
    public void addsToAnExistingJobAuthorizedWithADueDate() throws Exception {
        http.post(JOBS, "paths", "/content/site/en/about", "targetLocaleCodes", "fr", "jobName", "Existing");
        // The uid of the first job is read from the vendor file, then passed as jobUid so the
        // second send adds to it.
        String uid = awaitJob(STUB, "Existing", 1).get("translationJobUid").getAsString();

        assertEquals(200, http.post(JOBS, "paths", "/content/site/en/about/team", "targetLocaleCodes", "fr", "jobUid", uid,
                "authorize", "true", "jobDueDate", "2040-05-01T10:00:00").status);

        // Two files: about, then team, both for fr; authorize=true moves the job to IN_PROGRESS.
        JsonObject job = awaitJob(STUB, "Existing", 2);
        assertEquals("IN_PROGRESS", job.get("jobStatus").getAsString());
        assertTrue(job.get("dueDate").getAsString().startsWith("2040-05-01"));
        // Only one job carries the name, so adding did not create a second job.
        assertEquals(1, jobs(STUB, "Existing").size());
    }

    @Test
    public void bulkSkipsTheExcludedPageAndItsChildren() throws Exception {
        // bulk=true sends the page and its children; the excluded path may also carry .html.
        http.post(JOBS, "paths", "/content/site/en.html", "bulk", "true", "excludedPaths", "/content/site/en/about.html",
                "targetLocaleCodes", "de", "jobName", "Bulk");

        // awaitJob only waits for at least three files, so the checks look at which URIs are
        // present, not at their count.
        List<String> uris = uris(awaitJob(STUB, "Bulk", 3));
        assertTrue(uris.toString(), uris.stream().anyMatch(u -> u.startsWith("/content/site/en/contact")));
        assertTrue(uris.toString(), uris.stream().noneMatch(u -> u.startsWith("/content/site/en/about")));
    }

    @Test
    public void sendsAnAssetWithItsMediaFileByteForByte() throws Exception {
        http.post(JOBS, "paths", "/content/dam/site/brochure.docx", "targetLocaleCodes", "de", "jobName", "Asset");

        // Two files: the media file itself (.docx) and an XML file whose strings include the
        // asset's title.
        JsonObject job = awaitJob(STUB, "Asset", 2);
        assertArrayEquals(DOCX, file(STUB, job, ".docx"));
        assertTrue(new String(file(STUB, job, ".xml"), StandardCharsets.UTF_8).contains(">Brochure</string>"));
        // The target asset gets the locale before its extension: brochure.docx becomes
        // brochure-de.docx.
        assertEquals("dam:Asset", property("/content/dam/site/brochure-de.docx", "jcr:primaryType"));
        assertEquals("PUSHED", property("/etc/dalverix/submissions/content/dam/site/brochure.docx/de.file", "state"));
    }

    @Test
    public void sendsADictionaryATagTreeAndAPlainNode() throws Exception {
        // The three sends are posted without waiting; each job is awaited by name below.
        http.post(JOBS, "paths", "/apps/site/i18n", "targetLocaleCodes", "fr", "jobName", "Dictionary");
        http.post(JOBS, "paths", "/content/cq:tags/site", "targetLocaleCodes", "fr", "jobName", "Tags");
        http.post(JOBS, "paths", "/content/site/en/data", "targetLocaleCodes", "fr", "jobName", "Plain");

        assertTrue(new String(file(STUB, awaitJob(STUB, "Dictionary", 1), ".xml"), StandardCharsets.UTF_8)
                .contains("key=\"greeting\">Hello</string>"));
        // The dictionary's fr copy holds the key with an empty message.
        assertEquals("", property("/apps/site/i18n/fr/greeting", "sling:message"));
        String tags = new String(file(STUB, awaitJob(STUB, "Tags", 1), ".xml"), StandardCharsets.UTF_8);
        assertTrue(tags, tags.contains("path=\"colors/jcr:description\"") && tags.contains(">All colors</string>"));
        assertTrue(new String(file(STUB, awaitJob(STUB, "Plain", 1), ".xml"), StandardCharsets.UTF_8)
                .contains("path=\"greeting\" parser=\"html\">Good morning</string>"));
        // A plain node's language copy holds the source value until a translation returns.
        assertEquals("Good morning", property("/content/site/fr/data", "greeting"));
    }

    @Test
    public void mistakesAnswerWithOneErrorBody() throws Exception {
        // No targetLocaleCodes at all gives a 400 with a single error detail.
        StandInHttp.Response noLocale = http.post(JOBS, "paths", "/content/site/en/contact");
        assertEquals(400, noLocale.status);
        assertEquals("At least one locale should be selected", details(noLocale));

        http.post(JOBS, "paths", "/content/site/en/about", "targetLocaleCodes", "de", "jobName", "Twice");
        awaitJob(STUB, "Twice", 1);
        // "twice" differs from "Twice" only in case and is still refused, so the name check
        // ignores case.
        StandInHttp.Response twice = http.post(JOBS, "paths", "/content/site/en/about", "targetLocaleCodes", "de", "jobName", "twice");
        assertEquals(400, twice.status);
        assertEquals("A job with this name already exists", details(twice));
    }

    @Test
    public void aFailedDictionaryKeepsTheJobUnauthorized() throws Exception {
        // Two dictionaries in one authorized send, with /apps/nocfg/i18n as the one that fails and
        // /apps/site/i18n uploaded.
        http.post(JOBS, "paths", "/apps/site/i18n", "paths", "/apps/nocfg/i18n", "targetLocaleCodes", "de",
                "authorize", "true", "jobName", "Half");

        // The returned object is a snapshot of the file, so the status is read again through job
        // after the wait.
        JsonObject job = awaitJob(STUB, "Half", 1);
        Thread.sleep(500); // the batch is executed once its files are added
        assertEquals("AWAITING_AUTHORIZATION", job(STUB, "Half").get("jobStatus").getAsString());
    }

    @Test
    public void aResentPlainNodeStartsAgainFromZero() throws Exception {
        String submission = "/etc/dalverix/submissions/content/site/en/data/de";
        http.post(JOBS, "paths", "/content/site/en/data", "targetLocaleCodes", "de", "jobName", "Plain once");
        awaitJob(STUB, "Plain once", 1);
        // Non-zero counters are written on the submission node left by the first send.
        aem.runLocked(() -> {
            try {
                Node node = aem.context.resourceResolver().getResource(submission).adaptTo(Node.class);
                node.setProperty("word_count", 120);
                node.setProperty("progress", 50.0);
                node.getSession().save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        http.post(JOBS, "paths", "/content/site/en/data", "targetLocaleCodes", "de", "jobName", "Plain twice");
        awaitJob(STUB, "Plain twice", 1);
        // word_count comes back as a Long and progress as a Double, so the expected values are
        // typed 0L and 0.0.
        assertEquals(0L, property(submission, "word_count"));
        assertEquals(0.0, property(submission, "progress"));
    }

    @Test
    public void listsJobsFilteredByQuery() throws Exception {
        http.post(JOBS, "paths", "/content/site/en/about", "targetLocaleCodes", "fr", "jobName", "Listed one");
        awaitJob(STUB, "Listed one", 1);

        List<String> names = new ArrayList<String>();
        // path restricts the list to jobs with content under /content/site/en, and query filters
        // by job name.
        for (JsonElement job : http.get(JOBS + "?path=/content/site/en&query=Listed").json().getAsJsonArray()) {
            names.add(job.getAsJsonObject().get("name").getAsString());
        }
        assertEquals("[Listed one]", names.toString());
        assertTrue(http.get(JOBS + "?path=/content/site/en").json().getAsJsonArray().size() > 1);
    }

    /** A dictionary whose config has no source locale is left out; the others are listed. */
    @Test
    public void listsTheConfiguredDictionaries() throws Exception {
        // The added config has an empty sourceLocalePath; the finally block deletes it again so
        // later tests see the original configurations.
        http.postJson("/services/translation/smtsiteconfig", "{\"configurations\":[{\"configId\":\"nolocale\",\"configName\":\"No locale\","
                + "\"configType\":\"DICTIONARY\",\"sourcePath\":\"/apps/nocfg/i18n\",\"sourceLocalePath\":\"\"}]}");
        try {
            JsonObject list = http.get("/services/translation/dictionaries").json().getAsJsonObject();

            assertEquals(1, list.get("total").getAsInt());
            JsonObject dictionary = list.getAsJsonArray("paths").get(0).getAsJsonObject();
            assertEquals("/apps/site/i18n", dictionary.get("path").getAsString());
            // The listed dictionary takes en as its source and two target languages from its
            // configuration.
            assertEquals("en", dictionary.getAsJsonObject("sourceLanguage").get("code").getAsString());
            assertEquals(2, dictionary.getAsJsonArray("targetLanguages").size());
        } finally {
            http.postJson("/services/translation/smtsiteconfig?delete=true", "{\"configurations\":[\"nolocale\"]}");
        }
    }

    private static String details(StandInHttp.Response response) {
        // Error responses carry their messages in error.details; only the first one is returned.
        return response.json().getAsJsonObject().getAsJsonObject("error").getAsJsonArray("details").get(0).getAsString();
    }

    /** A property of the node at the path as the stand-in's resolver reads it now, or null. */
    static Object property(String path, String name) {
        // A one-element array lets the lambda hand back its value.
        Object[] value = new Object[1];
        aem.runLocked(() -> {
            Resource resource = aem.context.resourceResolver().getResource(path);
            value[0] = resource == null ? null : resource.getValueMap().get(name);
        });
        return value[0];
    }

    /** The vendor's jobs with this name. */
    public static List<JsonObject> jobs(TemporaryFolder stub, String name) throws Exception {
        List<JsonObject> found = new ArrayList<JsonObject>();
        // listFiles gives null while p1/jobs does not exist yet, that is before the first job;
        // that case is treated as no jobs.
        File[] files = new File(stub.getRoot(), "p1/jobs").listFiles((dir, file) -> file.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            // Each file is parsed afresh on every call, so callers get a snapshot of the job at
            // that moment.
            JsonObject job = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            // Names match exactly, case included.
            if (name.equals(job.get("jobName").getAsString())) {
                found.add(job);
            }
        }
        return found;
    }

    public static JsonObject job(TemporaryFolder stub, String name) throws Exception {
        List<JsonObject> found = jobs(stub, name);
        // The first match in listFiles order, which is not defined; null when no job has the name.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Waits for the job to hold the files that the send's background work uploads. */
    public static JsonObject awaitJob(TemporaryFolder stub, String name, int files) throws Exception {
        return await(() -> {
            JsonObject job = job(stub, name);
            // null keeps await polling until the job exists and lists at least the given number of
            // source files.
            return job != null && uris(job).size() >= files ? job : null;
        });
    }

    public static <T> T await(Callable<T> check) throws Exception {
        // The check is tried every 200 ms for up to 30 s; an exception from the check ends the
        // wait at once.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            T result = check.call();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("Waited 30 s in vain");
    }

    public static List<String> uris(JsonObject job) {
        List<String> uris = new ArrayList<String>();
        // A job with no uploads yet has no sourceFiles array and gives an empty list.
        if (job.has("sourceFiles")) {
            for (JsonElement file : job.getAsJsonArray("sourceFiles")) {
                uris.add(file.getAsJsonObject().get("uri").getAsString());
            }
        }
        return uris;
    }

    /** The uploaded file of the job whose URI ends so. */
    public static byte[] file(TemporaryFolder stub, JsonObject job, String ending) throws Exception {
        for (String uri : uris(job)) {
            if (uri.endsWith(ending)) {
                // The URI starts with a slash and is appended to p1/files, so a URI such as
                // /a_de.xml reads <root>/p1/files/a_de.xml.
                return Files.readAllBytes(new File(stub.getRoot(), "p1/files" + uri).toPath());
            }
        }
        throw new AssertionError("No file ending " + ending + " in " + uris(job));
    }
}
