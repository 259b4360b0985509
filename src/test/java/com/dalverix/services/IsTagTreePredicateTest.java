/*
 * Checks the tag-tree predicate the way the host looks it up: exactly one commons-collections
 * Predicate service carries the filtered predicate.name. Against the tag site content, it accepts
 * the repository root, /content, /etc, the tag roots and a top-level tag, but rejects a nested
 * tag, a page and another /etc folder. A second test requires that no component of the bundle
 * stayed unregistered.
 */
package com.dalverix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.standin.StandInRule;

import java.util.Collections;

import org.apache.commons.collections.Predicate;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.ClassRule;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * J30 the tag-tree predicate as AEM finds it: a commons-collections Predicate service picked by its predicate.name
 * (as AEM's PredicateProvider does for a tree's "predicate" parameter); and every component of the bundle active.
 */
public class IsTagTreePredicateTest {

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule("/tcc/site.json");

    @Test
    public void tagTreeShowsTagRootsTheirParentsAndTopLevelTags() throws Exception {
        BundleContext bundle = STAND_IN.aem.context.bundleContext();
        ServiceReference<?>[] refs = bundle.getServiceReferences(Predicate.class.getName(), "(predicate.name=smartlingtag)");
        assertEquals(1, refs.length);
        Predicate predicate = (Predicate) bundle.getService(refs[0]);
        // The shared resolver is read under the lock that HTTP threads and scheduled jobs take, so
        // it is refreshed first and reverted afterwards.
        STAND_IN.aem.runLocked(() -> {
            ResourceResolver resolver = STAND_IN.aem.context.resourceResolver();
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
        // unregistered maps each component name to its reason, so a failure prints both.
        assertEquals(Collections.emptyMap(), STAND_IN.aem.unregistered);
    }
}
