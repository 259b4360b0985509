/*
 * Exercises LogViewerServlet in a started AEM environment whose log configuration writes into a
 * temporary sling.home. Setup points the servlet at that log file and loads a submissions fixture.
 * The tests then read the tail of the log and download the zip of log files and submissions CSV. A
 * further test makes the zip fail with a directory named like a log file. The system properties
 * are set before the environment starts, since the log location depends on sling.home.
 */
package com.dalverix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

/** J19 the log viewer: the tail of the com.dalverix log, and the zip of the log files and the submissions CSV. */
public class LogViewerServletTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static AemStandIn aem;
    private static StandInHttp http;
    private static File logFile;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dalverix.stub.dir", TMP.newFolder("stub").getPath());
        File home = TMP.newFolder("home");
        System.setProperty("sling.home", home.getPath()); // the shipped log configuration writes logs/dalverix.log there
        logFile = new File(home, "logs/dalverix.log");
        // The servlet's configuration: path.to.log.file names the file that both the tail and the
        // zip read.
        Map<String, Object> servlet = Collections.<String, Object>singletonMap("path.to.log.file", logFile.getPath());
        // The servlet configuration is keyed by the component's class name so it is applied to
        // LogViewerServlet.
        aem = AemStandIn.start(0, Collections.singletonMap("com.dalverix.log.LogViewerServlet", servlet), "submissions/site.json");
        http = new StandInHttp(aem);
    }

    @AfterClass
    public static void stop() {
        // Cleared so later test classes do not log into this class's temporary folder.
        System.clearProperty("sling.home");
        // aem stays null when setup failed before it was assigned.
        if (aem != null) {
            aem.stop();
        }
    }

    @Test
    public void showsTheLastLinesOfTheLog() throws Exception {
        // Logged just before the request so it is among the last lines returned.
        LoggerFactory.getLogger("com.dalverix.test").info("the last line");
        StandInHttp.Response tail = http.get("/services/dalverix/log?linesCount=2");
        assertEquals(200, tail.status);
        // linesCount=2 must give exactly two lines once the trailing newline is trimmed.
        assertEquals(tail.body, 2, tail.body.trim().split("\n").length);
        // The leading space pins the logger name as a field of its own, followed by the message.
        assertTrue(tail.body, tail.body.contains(" com.dalverix.test the last line"));
    }

    @Test
    public void downloadsTheLogFilesAndTheSubmissionsAsZip() throws Exception {
        Map<String, String> zip = new TreeMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(download())) {
            // Reads entries until getNextEntry returns null; each entry's bytes are read from the
            // stream while it is positioned at that entry.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Collapses an underscore followed by digits, dashes and underscores so generated
                // names compare stably: submissions_1_2-3.csv becomes submissions_DATE.csv.
                zip.put(e.getName().replaceAll("_[-_0-9]+", "_DATE"), new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
            }
        }
        // TreeMap keeps the names sorted, so the printed key set has a fixed order.
        assertEquals("[dalverix.log, submissions_DATE.csv]", zip.keySet().toString());
        String csv = zip.get("submissions_DATE.csv");
        assertTrue(csv, csv.startsWith("\"jcrTitle\",\"sourcePath\",\"submitterId\",\"state\""));
        // One whole row of the fixture's cart submission: every field is quoted and
        // comma-separated, and lines end in CRLF. Empty values are written as two quotes.
        assertTrue(csv, csv.contains("\r\n\"Cart\",\"/content/shop/en/cart\",\"admin\",\"PUSHED\",\"/content/shop/en/cart-22222_de_de.xml\","
                + "\"CONTENT\",\"0.0\",\"0\",\"en\",\"de_de\",\"\",\"\",\"\",\"\",\"\",\"/etc/dalverix/submissions/content/shop/en/cart/de_de\"\r\n"));
        // No absent value may be printed as the text null.
        assertFalse(csv, csv.contains("null"));
    }

    @Test
    public void answersAFailedZipWithItsMessage() throws Exception {
        File unreadable = new File(logFile.getParentFile(), "dalverix.log.d"); // a "log file" that cannot be read
        // The directory sits among the log files but cannot be read as a file, which makes
        // building the zip fail.
        assertTrue(unreadable.mkdir());
        try {
            StandInHttp.Response r = http.get("/services/dalverix/log?download=true");
            assertEquals(500, r.status);
            assertEquals("Failed to construct zip file", r.body.trim());
        } finally {
            // Removed so other tests see a readable log folder.
            unreadable.delete();
        }
    }

    private static InputStream download() throws Exception {
        // Opened directly rather than through StandInHttp, so the body can be read as a binary
        // stream and the headers checked.
        HttpURLConnection c = (HttpURLConnection) new URL(aem.baseUrl() + "/services/dalverix/log?download=true").openConnection();
        assertEquals(200, c.getResponseCode());
        // Only the disposition type is compared; the filename parameter after the semicolon
        // varies.
        assertEquals("attachment", c.getHeaderField("Content-Disposition").split(";")[0]);
        return c.getInputStream();
    }
}
