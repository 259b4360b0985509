/*
 * Writes translated string values into JCR properties that already exist, addressed by absolute
 * path, and stops live copy inheritance from overwriting any value it actually changes.
 * writeProperty checks that the property exists and how many values it takes. updateProperty
 * compares old and new values as strings and writes only on a difference, and only then does
 * cancelInheritance choose between property-level and node-level cancellation. Property-level is
 * chosen for page content nodes, or when the nearest sling:resourceType up the tree leads to a
 * component whose dialog enables field lock mode. All changes go through the constructor's
 * session, and nothing here saves them.
 */
package com.dalverix.services.download;

import com.day.cq.commons.jcr.JcrUtil;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PropertyWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyWriter.class);
    private final Session session;

    PropertyWriter(Session session) {
        this.session = session;
    }

    /**
     * Set property values to translated values. Other than one value for a
     * single-valued property is not written; a warning is logged instead.
     */
    boolean writeProperty(String propertyPath, List<String> values) throws RepositoryException {
        String[] propertyValues = values.toArray(new String[values.size()]);
        LOGGER.trace("Setting property=\"{}\"", propertyPath);
        boolean modified = false;
        // A missing property is never created; the call warns and returns false.
        if (session.propertyExists(propertyPath)) {
            Property prop = session.getProperty(propertyPath);
            // A single-valued property takes exactly one value, so the whole write is skipped
            // rather than cut down to the first value.
            if (!prop.isMultiple() && propertyValues.length != 1) {
                LOGGER.warn("Expected single-valued property=\"{}\", but got {} values.", propertyPath, propertyValues.length);
            } else {
                modified = updateProperty(prop, propertyValues);
            }
        } else {
            LOGGER.warn("Unable to import property=\"{}\" because it doesn't exist", propertyPath);
        }
        return modified;
    }

    private boolean updateProperty(Property property, String[] values) throws RepositoryException {
        boolean modified;
        if (property.isMultiple()) {
            // Example: stored ["a","b"] against new ["a","b"] is not different, so nothing is
            // written and inheritance stays intact, while ["a"] against ["a","b"] differs by
            // length.
            modified = isDifferent(property.getValues(), values);
            if (modified) {
                property.setValue(values);
                cancelInheritance(property);
            }
        } else {
            // writeProperty has already rejected other than one value for a single-valued property,
            // so there is exactly one.
            String newValue = values[0];
            // Wrapping both sides in one-element arrays lets the single-valued case reuse the same
            // comparison.
            modified = isDifferent(new Value[]{property.getValue()}, new String[]{newValue});
            if (modified) {
                property.setValue(newValue);
                cancelInheritance(property);
            }
        }
        return modified;
    }

    /**
     * Returns true when the lengths differ or any position holds a different string; the loop
     * stops at the first mismatch, so order matters and ["a","b"] differs from ["b","a"].
     */
    private static boolean isDifferent(Value[] oldValues, String[] newValues) throws RepositoryException {
        boolean same = true;
        if (oldValues.length == newValues.length) {
            for (int i = 0; same && i < oldValues.length; i++) {
                String oldValue = oldValues[i].getString();
                String newValue = newValues[i];

                same &= oldValue.equals(newValue);
            }
        } else {
            same = false;
        }
        return !same;
    }

    /**
     * Cancel live copy inheritance for the node holding the property.
     */
    private void cancelInheritance(Property property) throws RepositoryException {
        Node node = property.getParent();
        // Nodes without the live relationship type get no mixin or marker at all.
        if (node.isNodeType("cq:LiveRelationship")) {
            if (hasPropertyLevelInheritance(node)) {
                // Set property-level livecopy-cancelled
                node.addMixin("cq:PropertyLiveSyncCancelled");
                // Adds the property name unless already listed, creating the list if absent.
                addToMultivaluedProperty(node, "cq:propertyInheritanceCancelled", property.getName());
            } else {
                // Node-level livecopy-cancelled
                node.addMixin("cq:LiveSyncCancelled");
                // Records that the cancellation does not extend to child nodes.
                node.setProperty("cq:isCancelledForChildren", false);
            }
        }
    }

    /**
     * Returns early when newValue is already present, so repeated writes of the same property add
     * no duplicate entry.
     */
    private static void addToMultivaluedProperty(Node node, String name, String newValue) throws RepositoryException {
        Value[] values = getValuesIfExist(node, name);
        for (Value value : values) {
            if (value.getString().equals(newValue)) {
                return;
            }
        }
        // ArrayUtils.add returns a new, longer array; when the property was absent, the empty
        // array yields a one-element list.
        Value[] updatedValues = ArrayUtils.add(values, JcrUtil.createValue(newValue, node.getSession()));
        node.setProperty(name, updatedValues);
    }

    private static Value[] getValuesIfExist(Node node, String name) throws RepositoryException {
        if (node.hasProperty(name)) {
            return node.getProperty(name).getValues();
        } else {
            return new Value[0];
        }
    }

    private boolean hasPropertyLevelInheritance(Node node) throws RepositoryException {
        return node.isNodeType("cq:PageContent") || componentHasPropertyLevelInheritance(node);
    }

    private boolean componentHasPropertyLevelInheritance(Node node) throws RepositoryException {
        String resourceType = findComponentResourceType(node);
        return resourceType != null && componentHasFieldLocksEnabled(resourceType);
    }

    /**
     * Walks up through ancestors until one carries sling:resourceType. For example, a text node
     * without it falls back to its parent's type.
     */
    private String findComponentResourceType(Node node) throws RepositoryException {
        String resourceTypePropertyName = "sling:resourceType";
        if (node.hasProperty(resourceTypePropertyName)) {
            Property resourceType = node.getProperty(resourceTypePropertyName);
            return resourceType.getValue().getString();
        } else if (session.getRootNode().isSame(node)) {
            return null;
        } else {
            return findComponentResourceType(node.getParent());
        }
    }

    private boolean componentHasFieldLocksEnabled(String resourceType) throws RepositoryException {
        String componentPath = locateComponentByResourceType(resourceType);
        // The dialog is looked up as a direct child named dialog under the resolved component
        // path.
        String dialogPath = componentPath + "/dialog";
        return session.nodeExists(dialogPath) && fieldLockEnabledOnDialog(session.getNode(dialogPath));
    }

    /**
     * Both conditions are required: xtype must equal dialog and fieldEditLockMode must be true,
     * and a missing property on either side yields false.
     */
    private static boolean fieldLockEnabledOnDialog(Node dialogNode) throws RepositoryException {
        return dialogNode.hasProperty("xtype") &&
                dialogNode.getProperty("xtype").getString().equals("dialog") &&
                dialogNode.hasProperty("fieldEditLockMode") &&
                dialogNode.getProperty("fieldEditLockMode").getBoolean();
    }

    /**
     * Absolute types are used as is. Relative ones resolve under /apps when that node exists and
     * otherwise fall back to /libs without checking, so the nodeExists test on the dialog path
     * guards a missing component. Example: site/components/text becomes /apps/site/components/text
     * or /libs/site/components/text.
     */
    private String locateComponentByResourceType(String resourceType) throws RepositoryException {
        if (resourceType.startsWith("/")) {
            return resourceType;
        } else if (session.nodeExists("/apps/" + resourceType)) {
            return "/apps/" + resourceType;
        } else {
            return "/libs/" + resourceType;
        }
    }
}
