/*
 * OSGi component that reads two configuration values on activation and builds chains of page copy
 * handlers on demand. Each chain starts with a PlainCopyHandler that carries the synchronized
 * property names and a new order resolver. A LiveCopyHandler wraps it when the source has a live
 * relationship, and a BlueprintCopyHandler wraps the result when the source is itself a live copy
 * source. The outermost handler therefore sees each call first. activate must run before create,
 * because create passes along the property set that activate fills.
 */
package com.dalverix.content;

import com.day.cq.wcm.msm.api.LiveRelationshipManager;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Component(metatype = true, label = "Dalverix - Language Copy Settings")
@Service(CopyHandlerFactory.class)
@SuppressWarnings({"unusable-by-js", "WeakerAccess"})
public class CopyHandlerFactory {

    @Property(label = "Synchronized Properties",
              description = "These properties will be copied from the source language page when translations "
                            + "are loaded.",
              unbounded = PropertyUnbounded.ARRAY)
    private static final String PROPERTIES_OVERWRITE_PROP = "properties.overwrite";
    // Shared by the annotation's default and by activate, so both fall back to the same value.
    private static final boolean SEND_APPROVED_CONTENT_DEFAULT = false;

    @Property(label = "Send approved page content only",
            description = "This property sets mode when approved page is sent for translation instead of draft",
            boolValue = SEND_APPROVED_CONTENT_DEFAULT)
    private static final String SEND_APPROVED_CONTENT = "approved.content";

    private Set<String> synchronizedProperties;
    private boolean sendApprovedContent;

    // Invoked by SCR on activation of the service component
    @SuppressWarnings("unused")
    @Activate
    protected void activate(Map<String, Object> properties) {
        // A missing value becomes an empty array, which leaves the synchronized set empty.
        String[] overwrittenProperties = PropertiesUtil.toStringArray(properties.get(PROPERTIES_OVERWRITE_PROP),
                new String[0]);
        // Empty names are dropped and duplicates collapse: the entries title, "", title give the
        // set {title}.
        synchronizedProperties = FluentIterable.from(Arrays.asList(overwrittenProperties))
                .filter(Predicates.not(emptyString()))
                .toSet();
        // Falls back to false when the property is not configured.
        sendApprovedContent = PropertiesUtil.toBoolean(properties.get(SEND_APPROVED_CONTENT),
                SEND_APPROVED_CONTENT_DEFAULT);
    }


    public PageCopyHandler create(final ResourceResolver resolver, final String sourcePath) {
        final Resource sourceResource = resolver.resolve(sourcePath);

        final LiveRelationshipManager liveRelationshipManager = resolver.adaptTo(LiveRelationshipManager.class);

        PageCopyHandler copyHandler = new PlainCopyHandler(sourceResource, synchronizedProperties, getOrderResolver());
        // The wrapping order decides which handler sees calls first: a source that both has a live
        // relationship and is a source yields Blueprint, then Live, then Plain.
        if (liveRelationshipManager.hasLiveRelationship(sourceResource)) {
            copyHandler = new LiveCopyHandler(sourceResource, copyHandler);
        }

        if (liveRelationshipManager.isSource(sourceResource)) {
            copyHandler = new BlueprintCopyHandler(sourceResource, copyHandler);
        }

        return copyHandler;
    }

    public boolean sendApprovedContent() {
        return sendApprovedContent;
    }

    // A new resolver for each chain; OrderResolverImpl has no fields, so instances are
    // interchangeable.
    private OrderResolver getOrderResolver() {
        return new OrderResolverImpl();
    }

    // Negated in activate so that only non-empty names are kept.
    private static Predicate<String> emptyString() {
        return new Predicate<String>() {
            @Override
            public boolean apply(String string) {
                return string.isEmpty();
            }
        };
    }
}
