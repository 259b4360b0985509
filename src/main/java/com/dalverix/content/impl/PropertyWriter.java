/*
 * Writes string values into existing JCR properties through one session, changing a property only
 * when its values differ. After writeProperty makes a change, inheritance on a live copy is
 * cancelled. The cancellation is per property when the node is page content or its component's
 * dialog enables field locks, and for the whole node otherwise. The component is found by walking
 * up the node's ancestors to a sling:resourceType and resolving it under /apps or /libs. No method
 * saves the session.
 */
package com.dalverix.content.impl;

import com.day.cq.commons.jcr.JcrUtil;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyWriter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyWriter.class);

    private final Session session;

    public PropertyWriter(Session session)
    {
        this.session = session;
    }

    /**
     * Only existing properties are updated; a missing one logs a warning and returns false. A
     * single-valued property accepts exactly one value. Inheritance is cancelled only when a value
     * actually changed.
     */
    public boolean writeProperty(String propertyPath, List<String> values) throws RepositoryException
    {
        String[] propertyValues = values.toArray(new String[values.size()]);
        LOGGER.trace("Setting property=\"{}\"", propertyPath);
        boolean modified = false;
        if (this.session.propertyExists(propertyPath))
        {
            Property prop = this.session.getProperty(propertyPath);
            // Example: two values for a single-valued property log a warning and return false,
            // while a multi-valued property accepts any count, including zero.
            if (!prop.isMultiple() && propertyValues.length != 1)
            {
                LOGGER.warn("Expected single-valued property=\"{}\", but got {} values.", propertyPath, propertyValues.length);
            }
            else
            {
                modified = updateProperty(prop, propertyValues);
                if (modified)
                {
                    cancelInheritance(prop);
                }
            }
        }
        else
        {
            LOGGER.warn("Unable to import property=\"{}\" because it doesn't exist", propertyPath);
        }
        return modified;
    }

    /**
     * Unlike writeProperty, a missing property is created on an existing node as a single string,
     * and no inheritance is cancelled. Example: /content/tags/x/jcr:title splits into node
     * /content/tags/x and name jcr:title.
     */
    public boolean writeTagProperty(String propertyPath, String propertyValue) throws RepositoryException {
        LOGGER.trace("Setting property=\"{}\"", propertyPath);
        boolean modified = false;
        if (this.session.propertyExists(propertyPath))
        {
            Property prop = this.session.getProperty(propertyPath);
            // An existing multi-valued property is replaced by a one-element array when the value
            // differs.
            modified = updateProperty(prop, propertyValue);
        }
        else
        {
            String nodePath = StringUtils.substringBeforeLast(propertyPath, "/");
            String propertyName = StringUtils.substringAfterLast(propertyPath, "/");
            if (this.session.nodeExists(nodePath))
            {
                Node node = this.session.getNode(nodePath);
                node.setProperty(propertyName, propertyValue);
                modified = true;
            }
            else
            {
                LOGGER.warn("Unable to import tag property=\"{}\" because tag node doesn't exist",
                        propertyPath);
            }
        }
        return modified;
    }

    private boolean updateProperty(Property property, String value) throws RepositoryException
    {
        return updateProperty(property, new String[]{value});
    }

    /**
     * For a single-valued property only values[0] is used, so at least one value is needed;
     * writeProperty checks the count beforehand.
     */
    private boolean updateProperty(Property property, String[] values) throws RepositoryException
    {
        boolean modified = false;
        if (property.isMultiple())
        {
            modified = isDifferent(property.getValues(), values);
            if (modified)
            {
                property.setValue(values);
            }
        }
        else
        {
            String newValue = values[0];
            modified = isDifferent(new Value[]{property.getValue()}, new String[]{newValue});
            if (modified)
            {
                property.setValue(newValue);
            }
        }
        return modified;
    }

    /**
     * Compares string forms pair by pair; a length mismatch counts as different, and the loop
     * stops at the first unequal pair. Example: [a, b] against [a, c] is different, and two empty
     * arrays are not.
     */
    private static boolean isDifferent(Value[] oldValues, String[] newValues) throws RepositoryException
    {
        boolean same = true;
        if (oldValues.length == newValues.length)
        {
            for (int i = 0; same && i < oldValues.length; i++)
            {
                String oldValue = oldValues[i].getString();
                String newValue = newValues[i];
                same = same && oldValue.equals(newValue);
            }
        }
        else
        {
            same = false;
        }
        return !same;
    }

    /**
     * Only nodes in a live relationship are touched. Setting cq:isCancelledForChildren to false
     * limits the node-level cancellation to this node and leaves its children inheriting.
     */
    private void cancelInheritance(Property property) throws RepositoryException
    {
        Node node = property.getParent();
        if (node.isNodeType("cq:LiveRelationship"))
        {
            if (hasPropertyLevelInheritance(node))
            {
                node.addMixin("cq:PropertyLiveSyncCancelled");
                addToMultivaluedProperty(node, "cq:propertyInheritanceCancelled", property.getName());
            }
            else
            {
                node.addMixin("cq:LiveSyncCancelled");
                node.setProperty("cq:isCancelledForChildren", false);
            }
        }
    }

    /**
     * Appends the name unless it is already listed. An absent property starts from an empty array.
     */
    private static void addToMultivaluedProperty(Node node, String name, String newValue) throws RepositoryException
    {
        Value[] values = getValuesIfExist(node, name);
        for (Value value : values)
        {
            if (value.getString().equals(newValue))
            {
                return;
            }
        }
        // ArrayUtils.add returns a new array one element longer with the new name last, which then
        // replaces the stored property.
        Value[] updatedValues = ArrayUtils.add(values,
                JcrUtil.createValue(newValue, node.getSession()));
        node.setProperty(name, updatedValues);
    }

    private static Value[] getValuesIfExist(Node node, String name) throws RepositoryException
    {
        if (node.hasProperty(name))
        {
            return node.getProperty(name).getValues();
        }
        else
        {
            return new Value[0];
        }
    }

    /**
     * Page content nodes always take property-level cancellation; other nodes depend on their
     * component's dialog.
     */
    private boolean hasPropertyLevelInheritance(Node node) throws RepositoryException
    {
        return node.isNodeType("cq:PageContent")
                || componentHasPropertyLevelInheritance(node);
    }

    private boolean componentHasPropertyLevelInheritance(Node node) throws RepositoryException
    {
        String resourceType = findComponentResourceType(node);
        return resourceType != null && componentHasFieldLocksEnabled(resourceType);
    }

    /**
     * Walks up through parents until a node has sling:resourceType. Reaching the root without one
     * yields null, which turns off property-level inheritance.
     */
    private String findComponentResourceType(Node node) throws RepositoryException
    {
        String resourceTypePropertyName = "sling:resourceType";
        if (node.hasProperty(resourceTypePropertyName))
        {
            Property resourceType = node.getProperty(resourceTypePropertyName);
            return resourceType.getValue().getString();
        }
        else if (this.session.getRootNode().isSame(node))
        {
            return null;
        }
        else
        {
            return findComponentResourceType(node.getParent());
        }
    }

    /**
     * Example: resource type foo/bar resolves to /apps/foo/bar if that node exists, else to
     * /libs/foo/bar, and the check then reads the dialog child under that path.
     */
    private boolean componentHasFieldLocksEnabled(String resourceType) throws RepositoryException
    {
        String componentPath = locateComponentByResourceType(resourceType);
        String dialogPath = componentPath + "/dialog";
        return this.session.nodeExists(dialogPath) && fieldLockEnabledOnDialog(this.session.getNode(dialogPath));
    }

    /**
     * Field locks count as enabled only for a dialog node whose xtype is exactly dialog and whose
     * fieldEditLockMode is true. Any missing property yields false.
     */
    private static boolean fieldLockEnabledOnDialog(Node dialogNode) throws RepositoryException
    {
        return dialogNode.hasProperty("xtype")
                && dialogNode.getProperty("xtype").getString().equals("dialog")
                && dialogNode.hasProperty("fieldEditLockMode")
                && dialogNode.getProperty("fieldEditLockMode").getBoolean();
    }

    /**
     * An absolute type is used as given. A relative one prefers /apps and falls back to /libs
     * without checking that node, and componentHasFieldLocksEnabled's nodeExists check on the
     * dialog covers a missing component.
     */
    private String locateComponentByResourceType(String resourceType) throws RepositoryException
    {
        if (resourceType.startsWith("/"))
        {
            return resourceType;
        }
        else if (this.session.nodeExists("/apps/" + resourceType))
        {
            return "/apps/" + resourceType;
        }
        else
        {
            return "/libs/" + resourceType;
        }
    }
}
