/*
 * Starts one AemStandIn whose site-config service keeps its configurations under ROOT, loaded from
 * the customroot.json fixture. Tests use both the configuration servlet at URL and the service
 * taken from the context; every service call runs through locked. The tests share that repository
 * and restore it: the missing-root test moves ROOT away and back, and the cache test deletes the
 * config it saves. The later tests check how the returned configs match target paths by segment,
 * map locales both ways and name target assets.
 */
package com.dalverix.translation.service.smartlingsiteconfig.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalverix.standin.StandInHttp;
import com.dalverix.standin.StandInRule;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.jcr.Session;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** The site-config service on a configured root (/etc/custom/configuration), and the rules of the configs it returns. */
public class DalverixSiteConfigServiceImplTest {

    private static final String ROOT = "/etc/custom/configuration";
    private static final String URL = "/services/translation/smtsiteconfig";

    /**
     * The map is keyed by the implementation's class name and sets its root path property to ROOT
     * before the fixture is loaded.
     */
    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule(Collections.singletonMap(DalverixSiteConfigServiceImpl.class.getName(),
            Collections.<String, Object>singletonMap(DalverixSiteConfigServiceImpl.PROPERTY_DALVERIX_SITE_CONFIGS_ROOT_PATH, ROOT)),
            "/siteconfig/customroot.json");
    private static DalverixSiteConfigService service;

    @BeforeClass
    public static void start() {
        // Fetched once after the rule has started the context.
        service = STAND_IN.aem.context.getService(DalverixSiteConfigService.class);
    }

    /**
     * Runs the call under runLocked, turns checked exceptions into IllegalStateException and
     * passes the result out through a one-element array.
     */
    private static <T> T locked(Callable<T> call) {
        Object[] result = new Object[1];
        STAND_IN.aem.runLocked(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Moves through the context resolver's JCR session and saves at once, so the servlet sees the
     * change.
     */
    private static void move(String from, String to) {
        locked(() -> {
            Session session = STAND_IN.aem.context.resourceResolver().adaptTo(Session.class);
            session.move(from, to);
            session.save();
            return null;
        });
    }

    @Test
    public void saveWithoutConfigRootAnswers400() throws Exception {
        // The root is restored in finally before any assertion, so a failure leaves the repository
        // intact for the other tests.
        move(ROOT, ROOT + "-away");
        StandInHttp.Response response;
        try {
            response = STAND_IN.http.postJson(URL, "{\"configurations\":[{\"configName\":\"X\",\"configType\":\"CONTENT\"}]}");
        } finally {
            move(ROOT + "-away", ROOT);
        }
        assertEquals(400, response.status);
        // This error body is plain text, not JSON.
        assertEquals("Path '" + ROOT + "' not found.", response.body);
    }

    /** Content and digital-asset configs are both read from the configured root. */
    @Test
    public void listReadsTheConfiguredRoot() throws Exception {
        StandInHttp.Response list = STAND_IN.http.get(URL);
        // The body is given as the failure message; the fixture holds two configs.
        assertEquals(list.body, 2, list.json().getAsJsonObject().get("configCount").getAsInt());
        // A file under /content/dam/site resolves to the DIGITAL_ASSET config.
        assertEquals("DIGITAL_ASSET", locked(() -> service.findBySourcePath("/content/dam/site/a.txt").getConfigType()).name());
    }

    /** The root is outside the JCR listener's path: only the service's own clearing shows a save and a delete. */
    @Test
    public void cacheSeesSavedAndDeletedConfig() throws Exception {
        int before = STAND_IN.http.get(URL).json().getAsJsonObject().get("configCount").getAsInt();
        // The list must show the new config at once, right after the save.
        STAND_IN.http.postJson(URL, "{\"configurations\":[{\"configId\":\"media\",\"configName\":\"Media\",\"configType\":\"MEDIA_FILE\"}]}");
        assertEquals(before + 1, STAND_IN.http.get(URL).json().getAsJsonObject().get("configCount").getAsInt());
        // Deletion also accepts delete=1, sent here through the generic call with an explicit JSON
        // content type.
        STAND_IN.http.call("POST", URL + "?delete=1", "{\"configurations\":[\"media\"]}", "application/json");
        assertEquals(before, STAND_IN.http.get(URL).json().getAsJsonObject().get("configCount").getAsInt());
    }

    /** A target path matches by path segment; a target without a path (the asset's fr_fr) matches nothing. */
    @Test
    public void findByTargetPathTestsPathSegments() throws Exception {
        // The left side of the pair is the config and the right side the target entry that
        // matched.
        assertEquals("Site", locked(() -> service.findByTargetPath("/content/site/fr/page")).get().getLeft().getConfigName());
        assertEquals("/content/site/fr", locked(() -> service.findByTargetPath("/content/site/fr")).get().getRight().getTargetPath());
        // /content/site/french starts with the string /content/site/fr but not with that path
        // segment, so nothing matches.
        assertFalse(locked(() -> service.findByTargetPath("/content/site/french/page")).isPresent());
    }

    /** de_de has no Dalverix locale: it goes out as de-de and must map back; lookups ignore case. */
    @Test
    public void localesMapBothWays() throws Exception {
        DalverixSiteConfig site = locked(() -> service.findBySourcePath("/content/site/en/about"));
        assertEquals(Optional.of("de-de"), site.getDalverixLocale("de_de"));
        assertEquals(Optional.of("de_de"), site.getCqLocale("de-de"));
        assertEquals(Optional.of("fr-FR"), site.getDalverixLocale("fr_FR"));
        assertEquals(Optional.of("fr_fr"), site.getCqLocale("FR-fr"));
    }

    @Test
    public void assetWithoutExtensionGetsNoTrailingDot() throws Exception {
        DalverixSiteConfig assets = locked(() -> service.findBySourcePath("/content/dam/site/readme", DalverixSiteConfigType.DIGITAL_ASSET));
        // The locale is put before the extension, and without an extension it is simply appended:
        // readme becomes readme-fr_fr and a.txt becomes a-fr_fr.txt.
        assertEquals("/content/dam/site/readme-fr_fr", assets.mapToTargetPath("/content/dam/site/readme", "fr_fr"));
        assertEquals("/content/dam/site/a-fr_fr.txt", assets.mapToTargetPath("/content/dam/site/a.txt", "fr_fr"));
    }
}
