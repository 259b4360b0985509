/*
 * Starts the download site with the scheduler interval cut to two seconds and sends two pages for
 * German. The translator then delivers a partial file for one page and a full file for the other.
 * After the scheduled check, only the full one is pulled and its title written to the German page.
 * The partial one stays PUSHED, is not marked applied, and its German title is left as it was.
 */
package com.dalverix.slingscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverix.services.DownloadSite;

import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J26: the scheduled check applies the PUSHED submissions whose files are complete and leaves the others. */
public class CheckStatusAndDownloadSchedulerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static DownloadSite site;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the site starts, because scheduleRunnables reads aem.scheduler.seconds once,
        // when it schedules the jobs; it is cleared again in stop so that later classes get the
        // default.
        System.setProperty("aem.scheduler.seconds", "2");
        site = new DownloadSite(tmp.newFolder(), Collections.<String, Map<String, Object>>emptyMap());
    }

    @AfterClass
    public static void stop() {
        System.clearProperty("aem.scheduler.seconds");
        if (site != null) {
            site.aem.stop();
        }
    }

    @Test
    public void appliesCompletedSubmissionsOnly() throws Exception {
        site.send("Pages", "/content/site/en/about", "/content/site/en/team");
        site.await("/content/site/en/about/de", "PUSHED");
        site.await("/content/site/en/team/de", "PUSHED");
        // Partial: lines with strings left untranslated are dropped from the file, so this
        // submission's file is not complete.
        site.translate("/content/site/en/team/de", true, "Our team", "Unser Team");
        site.translate("/content/site/en/about/de", false, "About us", "Über uns");

        site.await("/content/site/en/about/de", "PULLED");
        assertEquals("Über uns", site.props("/content/site/de/about/jcr:content").get("jcr:title"));
        Map<String, Object> team = site.props(DownloadSite.SUBMISSIONS + "/content/site/en/team/de");
        assertEquals("PUSHED", team.get("state"));
        assertNull(team.get("applied"));
        assertEquals("Our team", site.props("/content/site/de/team/jcr:content").get("jcr:title"));
    }
}
