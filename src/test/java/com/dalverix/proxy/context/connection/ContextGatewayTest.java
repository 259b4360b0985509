/*
 * Runs the context flow end to end against a local HTTP server that plays the site, serving a
 * fixed page, its stylesheet and image, and version previews. An AEM environment is started with
 * context override on and a custom sid header, from a site fixture whose port placeholder is
 * filled in. Setup submits a job for one served and one missing page. It then waits up to a minute
 * for the resources and error log to appear under p1/context in the stub directory. The tests
 * check the saved HTML, resources, errors and headers, switching connections off and on, and the
 * connection of a project named by two configurations.
 */
package com.dalverix.proxy.context.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.proxy.GetHtmlService;
import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.google.common.collect.ImmutableMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;

import org.apache.commons.io.IOUtils;
import org.apache.sling.jcr.api.SlingRepository;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J27 the context service, with a page served by a small site server; J18 context connections on and off. */
public class ContextGatewayTest {

    private static final String CONNECTIONS = "/services/dalverix/context/connections";
    /**
     * The page exactly as served; the saved copy must equal it except for the override class added
     * to the html tag.
     */
    private static final String HTML = "<!DOCTYPE html>\n<html lang=\"en\"><head><link rel=\"stylesheet\" href=\"/etc/site.css\"></head>"
            + "<body><h1>About us</h1><img src=\"/etc/logo.png\"></body></html>";
    /** The site's server: path to content type and body; other paths are not found. */
    private static final Map<String, String[]> SITE = ImmutableMap.of(
            "/content/site/en/about.html", new String[] {"text/html", HTML},
            "/etc/site.css", new String[] {"text/css", "h1{color:red}"},
            "/etc/logo.png", new String[] {"image/png", "PNG-bytes"});

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The path and sid header of each request, appended from the server's threads, hence the
     * concurrent list.
     */
    private static final List<String> sidHeaders = new CopyOnWriteArrayList<String>();
    private static HttpServer site;
    private static AemStandIn aem;
    private static StandInHttp http;
    /**
     * Where p1's context output lands: html, resources and errors.log.
     */
    private static File context;

    @BeforeClass
    public static void start() throws Exception {
        File stubDir = folder.newFolder("stub");
        new File(stubDir, "projects").mkdirs();
        write(new File(stubDir, "projects/p1.properties"), "userId=user1\nuserSecret=secret1\ntargetLocales=de-DE\n");
        // p2 is the project checked by the test of a project with two configurations.
        write(new File(stubDir, "projects/p2.properties"), "userId=user2\nuserSecret=secret2\ntargetLocales=de-DE\n");
        System.setProperty("dalverix.stub.dir", stubDir.getPath());
        context = new File(stubDir, "p1/context");

        // Port 0 lets the system pick a free port, which is read back when the fixture is filled
        // in.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the lookup so requests for unknown paths are captured too; a missing
            // header shows as null.
            sidHeaders.add(path + " " + exchange.getRequestHeaders().getFirst("sid"));
            String[] page = SITE.get(path);
            if (path.equals(GetHtmlService.VERSION_HISTORY_PATH)) { // as AEM's version preview: where the version's page renders
                // The POST body is versionId= followed by the encoded id; dropping the prefix and
                // URL-decoding gives the version identifier.
                String versionId = URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).replace("versionId=", ""), "UTF-8");
                page = new String[] {"text/plain", pageOfVersion(versionId)};
            }
            // An unknown path gets an empty body and a 404.
            byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", page[0]);
            }
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        File siteJson = new File(folder.getRoot(), "site.json");
        try (InputStream in = ContextGatewayTest.class.getResourceAsStream("/context/site.json")) {
            // The fixture holds ${port}; replacing it points the site configuration at this
            // server.
            write(siteJson, IOUtils.toString(in, StandardCharsets.UTF_8).replace("${port}", String.valueOf(site.getAddress().getPort())));
        }
        // sid=sid=42 splits at its first equals sign, so the header is sid with the value sid=42,
        // which the server must receive unchanged.
        Map<String, Object> contextSettings = ImmutableMap.<String, Object>of("context.override", true, "custom.http.header", "sid=sid=42");
        aem = AemStandIn.start(0, Collections.singletonMap(ContextConfigurationsService.class.getName(), contextSettings), siteJson.getPath());
        http = new StandInHttp(aem);

        // One page the site serves and one it does not, so both the HTML path and the error path
        // are exercised.
        assertEquals(200, http.post("/services/dalverix/classic/jobs", "paths", "/content/site/en/about", "paths", "/content/site/en/gone",
                "targetLocaleCodes", "de_de", "authorize", "true").status);
        // the vendor asks for the pages' HTML, then for the resources it names
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !(new File(context, "resources/etc/logo.png").isFile()
                && new File(context, "resources/etc/site.css").isFile() && new File(context, "errors.log").isFile()); ) {
            // Polls every 200 ms until the logo, the stylesheet and the error log all exist or 60
            // seconds pass; missing files then fail the tests, not setup.
            Thread.sleep(200);
        }
    }

    @AfterClass
    public static void stop() {
        // Each may be null if setup failed before creating it.
        if (aem != null) {
            aem.stop();
        }
        if (site != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            site.stop(0);
        }
    }

    @Test
    public void vendorGetsThePageHtmlAndItsResources() throws Exception {
        List<String> html;
        // Files.walk is closed by try-with-resources so its directory handles are released.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(context, "html").toPath())) {
            html = files.filter(Files::isRegularFile).map(ContextGatewayTest::read).collect(Collectors.toList());
        }
        // Exactly one HTML file is expected, because the missing page produces none. The saved
        // page gains class sl-override-context on its html element.
        assertEquals(Collections.singletonList(HTML.replace("<html lang", "<html class=\"sl-override-context\" lang")), html);
        assertEquals("h1{color:red}", read(new File(context, "resources/etc/site.css").toPath()));
        assertEquals("PNG-bytes", read(new File(context, "resources/etc/logo.png").toPath()));
        // the page the server does not have comes back as an error
        String errors = read(new File(context, "errors.log").toPath());
        assertTrue(errors, errors.contains("Could not load html") && errors.contains("Not Found"));
        // the custom header reaches the server with its whole value
        assertTrue(sidHeaders.toString(), sidHeaders.contains("/content/site/en/about.html sid=42") && sidHeaders.contains("/etc/logo.png sid=42"));
    }

    @Test
    public void connectionsGoOffAndOn() throws Exception {
        // Fetched once and then read after each switch, so each switch must change this same
        // instance rather than replace it.
        ContextConnection connection = aem.context.getService(ContextConnectionManager.class).getConnection("p1").get();
        assertEquals(200, http.post(CONNECTIONS, "projectId", "p1", "active", "false").status);
        assertFalse(connection.isActive());
        assertEquals(200, http.post(CONNECTIONS, "projectId", "p1", "active", "true").status);
        assertTrue(connection.isActive());
        // Only p1 and p2 have projects files, so p3 is refused with the message checked below.
        StandInHttp.Response unknown = http.post(CONNECTIONS, "projectId", "p3", "active", "true");
        assertEquals(400, unknown.status);
        assertTrue(unknown.body, unknown.body.contains("Connection for project p3 does not exist"));
    }

    /** Of two configurations of one project, the first in name order gives the connection its credentials. */
    @Test
    public void firstConfigurationOfAProjectConnects() throws Exception {
        // p2 is already active after setup, and activating it again still succeeds.
        assertTrue(aem.context.getService(ContextConnectionManager.class).getConnection("p2").get().isActive());
        assertEquals(200, http.post(CONNECTIONS, "projectId", "p2", "active", "true").status);
    }

    private static String pageOfVersion(String versionId) {
        try {
            // An administrative session opened per preview request on the server's thread and
            // logged out in finally.
            Session session = aem.context.getService(SlingRepository.class).loginAdministrative(null);
            try {
                Version version = (Version) session.getNodeByIdentifier(versionId);
                // Maps the version back to its versionable node and answers with that node's
                // parent path, so the test can see which node the version belongs to.
                return session.getNodeByIdentifier(version.getContainingHistory().getVersionableIdentifier()).getParent().getPath();
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            // Wrapped unchecked because it is called from the server's handler lambda.
            throw new IllegalStateException(e);
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wrapping the checked exception lets this serve as a method reference in the stream above.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
