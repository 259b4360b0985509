/*
 * Requests a translation job's details from the job-details endpoint, with the job kept as a JSON
 * file in the temporary folder registered as dalverix.stub.dir under project p1. The job targets
 * three locales and lists two source files, and the assertions show what the servlet keeps: locale
 * codes come back in CQ form and only one file appears as content, matched to a submission. A
 * second test covers the error answers for a missing UID and for an unknown job.
 */
package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J9: the details of a job held by the vendor service, its locales mapped back to CQ locales and
 * its files to the submissions.
 */
public class TranslationJobDetailsServletTest {

    @ClassRule
    public static final TemporaryFolder STUB = new TemporaryFolder();

    /**
     * Tests append the uid parameter to this base query.
     */
    private static final String DETAILS = "/services/dalverix/classic/jobs/details?path=/content/site/en";

    private static AemStandIn aem;
    private static StandInHttp http;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dalverix.stub.dir", STUB.getRoot().getPath());
        write("projects/p1.properties", "name=Site\nuserId=user1\nuserSecret=secret1\ntargetLocales=de-DE,fr-FR,it-IT\n");
        // Two source files: one whose URI lies under /content/site/en and one outside it; only the
        // first is expected in the content list.
        write("p1/jobs/job1.json", "{\"translationJobUid\":\"job1\",\"jobName\":\"Spring\",\"description\":\"Pages\","
                + "\"dueDate\":\"2027-03-01T12:00:00Z\",\"targetLocaleIds\":[\"de-DE\",\"fr-FR\",\"it-IT\"],"
                + "\"jobStatus\":\"IN_PROGRESS\",\"createdDate\":1,\"sourceFiles\":["
                + "{\"uri\":\"/content/site/en_de_de.xml\",\"targetLocaleIds\":[\"de-DE\"]},"
                + "{\"uri\":\"/content/other.xml\",\"targetLocaleIds\":[\"fr-FR\"]}]}");
        // Must run after the files are written, since the property and the files must be in place
        // when the server starts.
        aem = AemStandIn.start(0, "/connect/site.json");
        http = new StandInHttp(aem);
    }

    @AfterClass
    public static void stop() {
        if (aem != null) {
            aem.stop();
        }
    }

    @Test
    public void jobDetails() throws Exception {
        StandInHttp.Response response = http.get(DETAILS + "&uid=job1");
        assertEquals(response.toString(), 200, response.status);
        JsonObject job = response.json().getAsJsonObject();
        assertEquals("Spring", job.get("name").getAsString());
        assertEquals("IN_PROGRESS", job.get("state").getAsString());
        // it-IT is in the job but absent here, and the kept codes come back lower-case with
        // underscores (de-DE as de_de).
        assertEquals("[\"de_de\",\"fr_fr\"]", job.get("targetLocaleIds").toString());
        assertEquals(1, job.getAsJsonArray("content").size());
        // The matched file is reported with the path of its submission node.
        assertEquals("/etc/dalverix/submissions/s1",
                job.getAsJsonArray("content").get(0).getAsJsonObject().get("nodePath").getAsString());
    }

    @Test
    public void missingUidOrUnknownJob() throws Exception {
        StandInHttp.Response response = http.get(DETAILS);
        // A missing uid is a client error with a JSON error body; an unknown job is a server error
        // whose body names the job and the project.
        assertEquals(400, response.status);
        assertEquals("{\"error\":{\"details\":[\"Mandatory job UID parameter is missing\"]}}", response.body);
        response = http.get(DETAILS + "&uid=job9");
        assertEquals(500, response.status);
        assertTrue(response.body, response.body.contains("Job job9 not found in project p1"));
    }

    private static void write(String path, String content) throws Exception {
        File file = new File(STUB.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
