/*
 * Provides the namespace switch as an OSGi-configurable component. The Enable Namespaces property
 * is read on activation into a field, and useNamespaces() returns that field.
 */
package com.dalverix.translation.job;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Service(StringSharingProcessor.class)
@Component(label = "Dalverix - Strings Sharing and Namespaces Manager",
           description = "Enables different namespaces for content and experience fragments.",
           metatype = true)
public class StringSharingProcessorImpl implements StringSharingProcessor {

    /**
     * Serves as both the metatype default and the fallback when the property is missing or cannot
     * be converted.
     */
    private static final boolean USE_NAMESPACE_DEFAULT = false;

    @Property(label = "Enable Namespaces",
              description = "This property flags if a namespace will be used for uploading a file. Select this checkbox " +
                            "to enable namespaces for content and experience fragments.",
              boolValue = USE_NAMESPACE_DEFAULT)
    private static final String USE_NAMESPACE = "use.namespace";
    /**
     * Holds false until activate runs; a changed property is only picked up when activate is
     * called again, since no modified handler is declared.
     */
    private boolean useNamespaces;

    @SuppressWarnings("UnusedDeclaration")
    @Activate
    protected void activate(Map<String, Object> properties) {
        // A missing property value gives the default, so unconfigured instances keep namespaces
        // off.
        useNamespaces = PropertiesUtil.toBoolean(properties.get(USE_NAMESPACE), USE_NAMESPACE_DEFAULT);
    }

    @Override
    public boolean useNamespaces() {
        return useNamespaces;
    }
}
