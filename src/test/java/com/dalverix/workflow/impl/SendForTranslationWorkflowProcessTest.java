/*
 * Starts the same site and vendor project as the jobs servlet test, through its startSite and a
 * temporary folder of its own. Each test then starts the workflow by posting the model name and a
 * payload path to AemStandIn.WORKFLOW_INSTANCES and waits for the vendor job with the shared
 * helpers. Locales are given as targetLocales here rather than targetLocaleCodes, and a started
 * workflow answers 201 with the job's uid. The last test checks that the published revision, not
 * the current content, is sent and copied.
 */
package com.dalverix.workflow.impl;

import static com.dalverix.translation.ajax.TranslationJobsServletTest.awaitJob;
import static com.dalverix.translation.ajax.TranslationJobsServletTest.file;
import static com.dalverix.translation.ajax.TranslationJobsServletTest.startSite;
import static com.dalverix.translation.ajax.TranslationJobsServletTest.uris;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;
import com.dalverix.standin.StandInHttp;
import com.day.cq.wcm.api.PageManager;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.jcr.Node;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J25: the workflow process "Send for Translation via Dalverix", started as AEM's workflow engine would.
 */
public class SendForTranslationWorkflowProcessTest {

    /**
     * Workflow models are chosen by this title.
     */
    private static final String MODEL = "Send for Translation via Dalverix";

    @ClassRule
    public static final TemporaryFolder STUB = new TemporaryFolder();
    private static AemStandIn aem;
    private static StandInHttp http;

    @BeforeClass
    public static void start() throws Exception {
        aem = startSite(STUB);
        http = new StandInHttp(aem);
    }

    @AfterClass
    public static void stop() {
        aem.stop();
    }

    @Test
    public void sendsThePayloadToItsTargetLocalesAndKeepsTheJobUid() throws Exception {
        StandInHttp.Response started = http.post(AemStandIn.WORKFLOW_INSTANCES, "model", MODEL,
                "payload", "/content/site/en/contact", "targetLocales", "fr", "jobName", "Workflow fr");

        assertEquals(201, started.status);
        // The uid that the workflow returns must be the uid of the vendor job it created.
        JsonObject job = awaitJob(STUB, "Workflow fr", 1);
        assertEquals(job.get("translationJobUid").getAsString(),
                started.json().getAsJsonObject().get("translationJobUid").getAsString());
        assertTrue(uris(job).get(0).endsWith("_fr.xml"));
    }

    @Test
    public void withoutTargetLocalesSendsToEveryLocaleOfTheConfiguration() throws Exception {
        // With no targetLocales, every locale of the page's configuration is used; the two files
        // awaited below are one per locale.
        assertEquals(201, http.post(AemStandIn.WORKFLOW_INSTANCES, "model", MODEL,
                "payload", "/content/site/en/about", "jobName", "Workflow all").status);

        assertEquals(2, uris(awaitJob(STUB, "Workflow all", 2)).size());
    }

    @Test
    public void thePublishedRevisionIsSentAndCopied() throws Exception {
        // The revision captures the current text; only after that is the page marked as activated
        // and its text changed to "Fresh news".
        aem.runLocked(() -> {
            try {
                ResourceResolver resolver = aem.context.resourceResolver();
                PageManager pages = resolver.adaptTo(PageManager.class);
                pages.createRevision(pages.getPage("/content/site/en/news"), "published", null);
                Node content = resolver.getResource("/content/site/en/news/jcr:content").adaptTo(Node.class);
                content.setProperty("cq:lastReplicated", Calendar.getInstance());
                content.setProperty("cq:lastReplicationAction", "Activate");
                content.getNode("par/text").setProperty("text", "<p>Fresh news</p>");
                content.getSession().save();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // usePublishedRevision=true makes the send read the revision rather than the current
        // content.
        http.post(AemStandIn.WORKFLOW_INSTANCES, "model", MODEL, "payload", "/content/site/en/news", "targetLocales", "de",
                "usePublishedRevision", "true", "jobName", "Published");

        JsonObject job = awaitJob(STUB, "Published", 1);
        // The uploaded XML holds the revision's escaped "Old news", not the later edit.
        assertTrue(new String(file(STUB, job, "_de.xml"), StandardCharsets.UTF_8).contains("&lt;p&gt;Old news&lt;/p&gt;"));
        // A one-element array carries the value out of the lambda.
        Object[] copied = new Object[1];
        aem.runLocked(() -> copied[0] = aem.context.resourceResolver()
                .getResource("/content/site/de/news/jcr:content/par/text").getValueMap().get("text"));
        assertEquals("<p>Old news</p>", copied[0]);
    }
}
