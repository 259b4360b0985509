/*
 * Copies one source page into a language copy and later overwrites that copy's content, either
 * from the live source page or from a stored revision. Both paths first delete every child node
 * under the target's content node. They then apply the configured synchronized properties at the
 * content-node level and rebuild the child tree. From a live page the tree is copied with
 * JcrUtil.copy; from a frozen version node each node is recreated from its recorded primary and
 * mixin types. Content-node properties outside the synchronized set are left as they were. The
 * only explicit resolver.commit is in createLanguageCopy's revision branch, and
 * synchronizeLanguageCopy leaves its node changes unsaved.
 */
package com.dalverix.content;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs simple page copying, including page-level properties and the entire content and component tree.
 */
class PlainCopyHandler implements PageCopyHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PlainCopyHandler.class);

    /**
     * Properties of a frozen version node that describe version storage or node identity.
     * copyFrozenProperty skips them, so rebuilt nodes get their types from the addNode and
     * addMixin calls and never receive the source's jcr:uuid.
     */
    private final Set<String> ignoredRevisionProperties = ImmutableSet.<String>
            builder()
            .add("jcr:frozenPrimaryType")
            .add("jcr:frozenUuid")
            .add("jcr:frozenMixinTypes")
            .add("jcr:uuid")
            .build();

    private final ResourceResolver resolver;
    private final Resource sourceResource;
    /**
     * Names of content-node properties mirrored from the source. A name missing on the source is
     * removed from the target by copyPageLevelProperties.
     */
    private final Set<String> synchronizedProperties;
    /**
     * Supplies the sibling name before which a newly created copy is ordered.
     */
    private final OrderResolver orderResolver;

    /**
     * Creates a new handler instance for the specified source page.
     *
     * @param sourcePageResource source page resource
     */
    PlainCopyHandler(
            Resource sourcePageResource,
            Set<String> synchronizedProperties,
            OrderResolver orderResolver)
    {
        this.synchronizedProperties = synchronizedProperties;
        this.orderResolver = orderResolver;
        this.resolver = sourcePageResource.getResourceResolver();
        this.sourceResource = sourcePageResource;
    }

    /**
     * Returns an immutable copy, so tests cannot change the set the handler works with.
     */
    @VisibleForTesting
    Set<String> getSynchronizedProperties()
    {
        return ImmutableSet.copyOf(this.synchronizedProperties);
    }

    /**
     * Makes a shallow copy of the source page at targetPagePath through PageManager and places it
     * among its siblings before the name chosen by the OrderResolver. When revisionPath is
     * non-null, it replaces the copied content with the revision's content and commits. A failed
     * commit becomes a WCMException.
     */
    @Override
    public Page createLanguageCopy(String targetPagePath, String revisionPath) throws WCMException
    {
        Page sourcePage = this.sourceResource.adaptTo(Page.class);

        PageManager pageManager = this.resolver.adaptTo(PageManager.class);

        Page targetPage = pageManager.copy(sourcePage, targetPagePath, null, true, false);
        LOGGER.info("Copied language page path=\"{}\" from source path=\"{}\"", targetPage.getPath(),
                sourcePage.getPath());

        String nextPageName = this.orderResolver.getNextPageName(sourcePage, targetPage);

        pageManager.order(targetPage, nextPageName);

        if (revisionPath != null)
        {
          // Resolving the target path gives the newly copied page, which getContentNode maps to
          // its jcr:content node.
          Resource target = this.resolver.resolve(targetPagePath);
          this.copyFromVersion(target, revisionPath);
          try
          {
            this.resolver.commit();
          }
          catch (PersistenceException e)
          {
            throw new WCMException("Failed to save the language copy " + targetPagePath, e);
          }
        }

        return targetPage;
    }

    /**
     * A null or empty revisionPath synchronizes from the live source page; any other value is read
     * as the path of a frozen version node. Unlike createLanguageCopy, an empty string counts as
     * no revision here.
     */
    @Override
    public void synchronizeLanguageCopy(Resource targetResource, String revisionPath) throws WCMException
    {
        boolean isVersion = StringUtils.isNotEmpty(revisionPath);
        if (isVersion)
        {
            this.copyFromVersion(targetResource, revisionPath);
        }
        else
        {
            this.copyFromPage(targetResource);
        }
    }

    /**
     * Clears the target's content children, then copies properties and children from the source
     * page's content node. Any RepositoryException is wrapped in a WCMException.
     */
    private void copyFromPage(Resource targetResource) throws WCMException
    {
        Node sourceNode = getContentNode(this.sourceResource);
        Node targetNode = getContentNode(targetResource);

        try
        {
            removePageContent(targetNode);
            LOGGER.debug("Copying everything from source path=\"{}\" to target path=\"{}\"", sourceNode.getPath(),
                    targetNode.getPath());
            this.copyTree(sourceNode, targetNode);
        }
        catch (RepositoryException e)
        {
            throw new WCMException("Failed to copy non-existing properties from source page", e);
        }
    }

    private void copyFromVersion(Resource targetResource, String revisionPath) throws WCMException
    {
        LOGGER.debug("Get source from version. Source node changed and now it '{}'", revisionPath);
        // The revision path must resolve to a frozen node whose children mirror the page content.
        // Its own properties are matched against the synchronized set just as a live content
        // node's are.
        Node sourceNode = this.resolver.resolve(revisionPath).adaptTo(Node.class);
        Node targetNode = getContentNode(targetResource);
        try {
            removePageContent(targetNode);
            LOGGER.debug("Copying everything from source path=\"{}\" to target path=\"{}\"", sourceNode.getPath(),
                    targetNode.getPath());
            this.copyFrozenTree(sourceNode, targetNode);
        }
        catch (RepositoryException e)
        {
            throw new WCMException("Failed to copy non-existing properties from source page", e);
        }
    }

    /**
     * Removes only child nodes and keeps the target node's properties, which is why
     * copyPageLevelProperties removes page-level properties separately.
     */
    private static void removePageContent(Node targetNode) throws RepositoryException
    {
        LOGGER.debug("Removing content under path=\"{}\"", targetNode.getPath());
        NodeIterator childNodes = targetNode.getNodes();
        while (childNodes.hasNext())
        {
            Node node = childNodes.nextNode();
            node.remove();
        }
    }

    /**
     * Because the target's children were cleared first, JcrUtil.copy can place each source child
     * under its own name without meeting an old node of that name.
     */
    private void copyTree(Node sourceNode, Node targetNode) throws RepositoryException
    {
        copyPageLevelProperties(sourceNode, targetNode);

        NodeIterator nodes = sourceNode.getNodes();

        while (nodes.hasNext())
        {
            Node sourceComponentConfig = nodes.nextNode();
            JcrUtil.copy(sourceComponentConfig, targetNode, sourceComponentConfig.getName());
        }
    }

    /**
     * Same shape as copyTree, but each child is rebuilt recursively by copyFrozen, because a
     * frozen node keeps its real types in its jcr:frozen properties rather than in its own node
     * type.
     */
    private void copyFrozenTree(Node sourceNode, Node targetNode) throws RepositoryException
    {
        copyPageLevelProperties(sourceNode, targetNode);

        NodeIterator nodes = sourceNode.getNodes();

        while (nodes.hasNext())
        {
            Node sourceComponentConfig = nodes.nextNode();
            copyFrozen(sourceComponentConfig, targetNode);
        }
    }

    /**
     * Example: with synchronized names jcr:title and jcr:description and a source holding only
     * jcr:title, the target gets the source title and loses any description it had.
     */
    private void copyPageLevelProperties(Node sourceNode, Node targetNode) throws RepositoryException
    {
        for (String synchronizedProperty : this.synchronizedProperties)
        {
            if (sourceNode.hasProperty(synchronizedProperty))
            {
                Property property = sourceNode.getProperty(synchronizedProperty);
                copyProperty(property, targetNode);
            }
            else
            {
                if (targetNode.hasProperty(synchronizedProperty))
                {
                    targetNode.getProperty(synchronizedProperty).remove();
                }
            }
        }
    }

    /**
     * Maps a page resource to its content resource. A resource that does not adapt to Page is used
     * directly, so callers may pass a content node itself.
     */
    private static Node getContentNode(Resource targetPageResource)
    {
        Page targetPage = targetPageResource.adaptTo(Page.class);
        Resource targetPageContentResource;
        if (targetPage == null)
        {
            // target is not a page
            targetPageContentResource = targetPageResource;
        }
        else
        {
            targetPageContentResource = targetPage.getContentResource();
        }
        return targetPageContentResource.adaptTo(Node.class);
    }

    /**
     * Replaces any same-named target child, recreates the node with the frozen primary type, adds
     * each recorded mixin, copies the remaining properties and then recurses into children. A
     * source node without jcr:frozenPrimaryType still has its same-named target child removed, but
     * neither it nor its descendants are recreated.
     */
    private void copyFrozen(Node sourceNode, Node targetParent) throws RepositoryException
    {
      final String nodeName = sourceNode.getName();

      if (targetParent.hasNode(nodeName))
      {
        targetParent.getNode(nodeName).remove();
      }

      if (sourceNode.hasProperty("jcr:frozenPrimaryType"))
      {
        final Property primaryType = sourceNode.getProperty("jcr:frozenPrimaryType");
        final Node targetNode = targetParent.addNode(nodeName, primaryType.getString());

        if (sourceNode.hasProperty("jcr:frozenMixinTypes"))
        {
          final Value[] values = sourceNode.getProperty("jcr:frozenMixinTypes").getValues();

          for (Value value : values)
          {
            targetNode.addMixin(value.getString());
          }
        }

        PropertyIterator properties = sourceNode.getProperties();
        while (properties.hasNext())
        {
          Property property = properties.nextProperty();
          this.copyFrozenProperty(property, targetNode);
        }

        NodeIterator childrenNodes = sourceNode.getNodes();
        while(childrenNodes.hasNext())
        {
          Node childNode = childrenNodes.nextNode();
          this.copyFrozen(childNode, targetNode);
        }
      }
    }

    private void copyFrozenProperty(Property property, Node targetParent) throws RepositoryException
    {
      if (!this.ignoredRevisionProperties.contains(property.getName()))
      {
        copyProperty(property, targetParent);
      }
    }

    /**
     * Copies a property by value, keeping its single or multiple shape, only when the target's
     * primary node type accepts that name and value. Otherwise the property is skipped without
     * error; a protected property, for instance, makes canSetProperty return false.
     */
    private static void copyProperty(Property property, Node targetNode) throws RepositoryException
    {
      final String name = property.getName();
      NodeType targetNodeType = targetNode.getPrimaryNodeType();
      if (property.getDefinition().isMultiple())
      {
        if (targetNodeType.canSetProperty(name, property.getValues()))
        {
          targetNode.setProperty(name, property.getValues());
        }
      }
      else
      {
        if (targetNodeType.canSetProperty(name, property.getValue()))
        {
          targetNode.setProperty(name, property.getValue());
        }
      }
    }

}
