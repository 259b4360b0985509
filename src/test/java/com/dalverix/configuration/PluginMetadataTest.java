/*
 * Checks that PluginMetadata reuses a stored callback token and creates a new one only when none
 * is stored. First, the fixture's token is shown to pass the callback endpoint's check and to be
 * returned by activation. After the metadata node is removed, activation must create a fresh
 * UUID-shaped token. A second activation must then return that same value.
 */
package com.dalverix.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.StandInRule;

import javax.jcr.Session;

import org.junit.ClassRule;
import org.junit.Test;

/** J32: the callback token at /var/dalverix/metadata is created once and kept. */
public class PluginMetadataTest {

    private static final String STORED = "5a1c2d3e-0000-4000-8000-00000000abcd"; // /siteconfig/metadata.json

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("/siteconfig/metadata.json");

    private static String activate() {
        String[] uuid = new String[1];
        // Runs under the environment's lock and passes the result out through a one-element array,
        // because a lambda cannot assign a local variable.
        STAND_IN.aem.runLocked(() -> uuid[0] = STAND_IN.aem.context.registerInjectActivateService(new PluginMetadata()).getUuid());
        return uuid[0];
    }

    @Test
    public void tokenIsCreatedOnceAndKept() throws Exception {
        // the stored token passes the callback's check (then the missing file URI is refused); another does not
        assertEquals(400, STAND_IN.http.get("/services/dalverix/content/callback?token=" + STORED).status);
        // Upper-casing gives a different string, which the token check rejects with 404 before the
        // file URI is ever looked at.
        assertEquals(404, STAND_IN.http.get("/services/dalverix/content/callback?token=" + STORED.toUpperCase()).status);
        assertEquals(STORED, activate());

        STAND_IN.aem.runLocked(() -> {
            try {
                Session session = STAND_IN.aem.context.resourceResolver().adaptTo(Session.class);
                // Removing the node and saving sends the next activation down the creation path.
                session.getNode("/var/dalverix/metadata").remove();
                session.save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String created = activate();
        assertTrue(created, created.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // A repeated activation must read back the token it just stored instead of generating
        // another.
        assertEquals(created, activate());
    }
}
