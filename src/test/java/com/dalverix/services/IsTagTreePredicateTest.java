package com.dalverix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.AemStandIn;

import java.util.Collections;

import org.apache.commons.collections.Predicate;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * J30 the tag-tree predicate as AEM finds it: a commons-collections Predicate service picked by its predicate.name
 * (as AEM's PredicateProvider does for a tree's "predicate" parameter); and every component of the bundle active.
 */
public class IsTagTreePredicateTest {

    @ClassRule
    public static final TemporaryFolder STUB_DIR = new TemporaryFolder();
    private static AemStandIn aem;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("dalverix.stub.dir", STUB_DIR.getRoot().getPath());
        aem = AemStandIn.start(0, "/tcc/site.json");
    }

    @AfterClass
    public static void stop() {
        aem.stop();
    }

    @Test
    public void tagTreeShowsTagRootsTheirParentsAndTopLevelTags() throws Exception {
        BundleContext bundle = aem.context.bundleContext();
        ServiceReference<?>[] refs = bundle.getServiceReferences(Predicate.class.getName(), "(predicate.name=smartlingtag)");
        assertEquals(1, refs.length);
        Predicate predicate = (Predicate) bundle.getService(refs[0]);
        aem.runLocked(() -> {
            ResourceResolver resolver = aem.context.resourceResolver();
            for (String path : new String[] {"/", "/content", "/content/cq:tags", "/etc", "/etc/tags", "/content/cq:tags/site"}) {
                assertTrue(path, predicate.evaluate(resolver.getResource(path)));
            }
            for (String path : new String[] {"/content/cq:tags/site/color", "/content/site", "/etc/dalverix"}) {
                assertFalse(path, predicate.evaluate(resolver.getResource(path)));
            }
        });
    }

    @Test
    public void everyComponentOfTheBundleIsRegistered() {
        assertEquals(Collections.emptyMap(), aem.unregistered);
    }
}
