package com.dalverix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * The download tests' site (download/site.json) on the AEM stand-in with a vendor project p1, sent for German, and
 * the translator's part: a translated file put in the vendor's folder.
 */
public final class DownloadSite {

    public static final String SUBMISSIONS = "/etc/dalverix/submissions";
    public final AemStandIn aem;
    public final StandInHttp http;
    private final File project;

    public DownloadSite(File stubDir, Map<String, Map<String, Object>> config) throws Exception {
        write(new File(stubDir, "projects/p1.properties"), "name=Site\nuserId=user1\nuserSecret=secret1\ntargetLocales=de-DE,fr-FR\n");
        System.setProperty("dalverix.stub.dir", stubDir.getPath());
        project = new File(stubDir, "p1");
        aem = AemStandIn.start(0, config, "/download/site.json");
        http = new StandInHttp(aem);
    }

    /** J7: sends the paths (of one site config) for German; the submissions of each path's node are awaited in translation. */
    public void send(String job, String... paths) throws Exception {
        List<String> params = new ArrayList<String>(Arrays.asList("jobName", job, "authorize", "true", "targetLocaleCodes", "de"));
        for (String path : paths) {
            params.add("paths");
            params.add(path);
        }
        StandInHttp.Response sent = http.post("/services/dalverix/classic/jobs", params.toArray(new String[0]));
        assertEquals(sent.toString(), 200, sent.status);
    }

    /** Waits until the submission (its node under SUBMISSIONS) has the state; its properties. */
    public Map<String, Object> await(String submission, String state) throws Exception {
        Map<String, Object> props = null;
        for (int i = 0; i < 300 && (props == null || !state.equals(props.get("state"))); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            props = submission(submission);
        }
        assertEquals(submission + " " + props, state, props == null ? null : props.get("state"));
        return props;
    }

    /** A node's properties as they are now, or null. */
    public Map<String, Object> props(String path) {
        Map<String, Object> props = new HashMap<String, Object>();
        jcr(resolver -> {
            Resource resource = resolver.getResource(path);
            if (resource != null) {
                props.putAll(resource.getValueMap());
            }
        });
        return props.isEmpty() ? null : props;
    }

    /** The properties of a submission, by its path below SUBMISSIONS. */
    public Map<String, Object> submission(String submission) {
        return props(SUBMISSIONS + submission);
    }

    public interface JcrWork {
        void run(ResourceResolver resolver) throws Exception;
    }

    /** Work on the stand-in's resolver, refreshed, as a request would. */
    public void jcr(JcrWork work) {
        aem.runLocked(() -> {
            try {
                ResourceResolver resolver = aem.context.resourceResolver();
                resolver.refresh();
                work.run(resolver);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The file that was uploaded for the submission. */
    public File sourceFile(String submission) {
        return new File(project, "files/" + submission(submission).get("fileUri"));
    }

    /**
     * The translator's part: the uploaded file with each text replaced by the one after it; if partial, only the
     * strings that were translated.
     */
    public void translate(String submission, boolean partial, String... fromTo) throws Exception {
        File source = sourceFile(submission);
        StringBuilder translated = new StringBuilder();
        for (String line : new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).split("(?<=\n)")) {
            String before = line;
            for (int i = 0; i < fromTo.length; i += 2) {
                line = line.replace(fromTo[i], fromTo[i + 1]);
            }
            translated.append(partial && line.contains("<string") && line.equals(before) ? "" : line);
        }
        assertNotEquals(source + " not translated", new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8), translated.toString());
        String fileUri = (String) submission(submission).get("fileUri");
        write(new File(project, "translations/de-DE/" + fileUri), translated.toString());
    }

    /** The callback URL that the upload gave the service, as the service calls it for the file in German. */
    public String callback(String submission, String... more) throws Exception {
        String fileUri = (String) submission(submission).get("fileUri");
        JsonObject meta = new JsonParser().parse(new String(Files.readAllBytes(new File(project, "meta/" + fileUri + ".json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String url = meta.get("callbackUrl").getAsString();
        StringBuilder call = new StringBuilder(url.substring(url.indexOf("/services/")))
                .append("&fileUri=").append(URLEncoder.encode(fileUri, "UTF-8")).append("&locale=de-DE");
        for (String m : more) {
            call.append('&').append(m);
        }
        return call.toString();
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
