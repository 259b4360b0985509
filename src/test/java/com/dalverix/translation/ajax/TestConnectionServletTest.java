/*
 * Posts connection-test parameters to TestConnectionServlet and reads back whether the context
 * check ran and the messages of each check. The API part is checked against the project written
 * into the temporary folder, registered as dalverix.stub.dir before AemStandIn starts: project p1
 * with de-DE and fr-FR as target locales. The context part is checked against a JDK HttpServer on
 * the loopback address. check posts the parameters and requires status 200, and context pairs
 * valid API settings with a context block and requires that the context check ran.
 */
package com.dalverix.translation.ajax;

import static org.junit.Assert.assertEquals;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J4: the connection test of the API credentials and locales against the vendor service, and of
 * the context server login against a small HTTP server on localhost.
 */
public class TestConnectionServletTest {

    @ClassRule
    public static final TemporaryFolder STUB = new TemporaryFolder();

    /**
     * Filled with the project ID, the user secret and a comma-separated list of quoted locale
     * codes.
     */
    private static final String API = "\"api\":{\"projectId\":\"%s\",\"userId\":\"user1\",\"userSecret\":\"%s\",\"locales\":[%s]}";
    private static final String OK_API = String.format(API, "p1", "secret1", "\"de-DE\"");

    private static AemStandIn aem;
    private static StandInHttp http;
    /** Answers GET <base>/siteadmin: 200 for admin:admin, else 401; below /empty/ 204 with no body. */
    private static HttpServer contextServer;
    private static String contextUrl;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dalverix.stub.dir", STUB.getRoot().getPath());
        File project = new File(STUB.getRoot(), "projects/p1.properties");
        project.getParentFile().mkdirs();
        Files.write(project.toPath(), "name=Site\nuserId=user1\nuserSecret=secret1\ntargetLocales=de-DE,fr-FR\n"
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and the URL is built from the port actually
        // bound.
        contextServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        contextServer.createContext("/", exchange -> {
            String admin = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
            boolean empty = exchange.getRequestURI().getPath().startsWith("/empty/");
            // Length -1 sends no body. Paths under /empty/ get 204 whatever the credentials; any
            // other path gets 200 only for the admin login's Basic header and 401 for anything
            // else.
            exchange.sendResponseHeaders(empty ? 204 : admin.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            exchange.close();
        });
        contextServer.start();
        contextUrl = "http://127.0.0.1:" + contextServer.getAddress().getPort();
        aem = AemStandIn.start(0, "/connect/site.json");
        http = new StandInHttp(aem);
    }

    @AfterClass
    public static void stop() {
        if (aem != null) {
            aem.stop();
        }
        contextServer.stop(0);
    }

    @Test
    public void projectWithAllRequestedLocalesPasses() throws Exception {
        JsonObject result = check("{" + String.format(API, "p1", "secret1", "\"de-DE\",\"fr-FR\"") + "}");
        assertEquals("[]", result.get("apiMessages").toString());
        // Without a context block the context check does not run.
        assertEquals(false, result.get("contextTested").getAsBoolean());
    }

    @Test
    public void apiProblemsAreNamed() throws Exception {
        // Each failure gives its own message: a locale the project lacks, an unknown project and
        // wrong credentials.
        assertEquals("[\"Locale with code 'it-IT' is either not added to the project or disabled\"]",
                check("{" + String.format(API, "p1", "secret1", "\"de-DE\",\"it-IT\"") + "}").get("apiMessages").toString());
        assertEquals("[\"Project p9 can not be found\"]",
                check("{" + String.format(API, "p9", "secret1", "\"de-DE\"") + "}").get("apiMessages").toString());
        assertEquals("[\"Authentication failed for project with ID p1: Invalid user id or user secret for project p1\"]",
                check("{" + String.format(API, "p1", "wrong", "\"de-DE\"") + "}").get("apiMessages").toString());
    }

    @Test
    public void contextServerLogin() throws Exception {
        assertEquals("[]", context("admin", contextUrl));
        assertEquals("[\"Unauthorized\"]", context("wrong", contextUrl));
        int closedPort;
        // The socket is closed when the try block ends, so nothing listens on its port; the
        // refused connection is reported as "Service Error".
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("[\"Service Error\"]", context("admin", "http://127.0.0.1:" + closedPort));
        // A malformed URL is reported as a parse error.
        assertEquals("[\"Error parsing Server Uri: not a url\"]", context("admin", "not a url"));
    }

    @Test
    public void contextServerAnsweringWithoutBodyPasses() throws Exception {
        // Below /empty the server answers 204 with no body, which must count as a successful
        // login.
        assertEquals("[]", context("admin", contextUrl + "/empty"));
    }

    private static String context(String password, String serverUrl) throws Exception {
        JsonObject result = check("{" + OK_API + ",\"context\":{\"login\":\"admin\",\"password\":\"" + password
                + "\",\"serverUrl\":\"" + serverUrl + "\"}}");
        // Each call through this helper must report that the context check ran.
        assertEquals(true, result.get("contextTested").getAsBoolean());
        return result.get("contextMessages").toString();
    }

    private static JsonObject check(String params) throws Exception {
        StandInHttp.Response response = http.post(TestConnectionServlet.MAPPING_PATH, "testConnectionParams", params);
        assertEquals(response.toString(), 200, response.status);
        return response.json().getAsJsonObject();
    }
}
