/*
 * OSGi service that creates, refreshes and post-processes language copies of pages. Creation and
 * synchronization both ask the bound CopyHandlerFactory for a handler built from the resolver and
 * source path, then delegate to it. Creation runs only when the target is absent, while
 * synchronization and processing run only when it exists. Processing runs every dynamically bound
 * LanguageCopyProcessor on the target in descending ranking order. Translated property values are
 * written through a PropertyWriter on the resolver's JCR session.
 */
package com.dalverix.content.impl;

import com.day.cq.wcm.api.WCMException;
import com.dalverix.content.CopyHandlerFactory;
import com.dalverix.content.LanguageCopyManager;
import com.dalverix.content.LanguageCopyProcessor;
import com.dalverix.content.PageCopyHandler;
import com.dalverix.services.TranslatedProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages page language copies.
 */
@Service
@Component
public class PageLanguageCopyManager implements LanguageCopyManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PageLanguageCopyManager.class);

    /**
     * Mandatory reference, set through bindCopyHandlerFactory and cleared by
     * unbindCopyHandlerFactory.
     */
    @Reference
    private CopyHandlerFactory copyHandlerFactory;

    /**
     * Processors can be bound and unbound at any time through registerProcessor and
     * unregisterProcessor. The copy-on-write list gives getOrderedProcessors a consistent snapshot
     * while that happens.
     */
    @Reference(
            referenceInterface = LanguageCopyProcessor.class,
            cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            policy = ReferencePolicy.DYNAMIC,
            bind = "registerProcessor",
            unbind = "unregisterProcessor")
    private final Collection<LanguageCopyProcessor> processors = new CopyOnWriteArrayList<LanguageCopyProcessor>();

    /**
     * Does nothing beyond a debug log when something already exists at targetPath, so an existing
     * copy is never overwritten here; synchronizeLanguageCopy handles that case.
     */
    @Override
    public void createLanguageCopy(
            ResourceResolver resolver,
            String sourcePath,
            String targetPath,
            String targetLanguage,
            String revisionPath) throws WCMException
    {
        if (resolver.getResource(targetPath) == null)
        {
            LOGGER.info("Page {} does not exist. Creating it...", targetPath);
            PageCopyHandler pageCopyHandler = this.copyHandlerFactory.create(resolver, sourcePath);
            pageCopyHandler.createLanguageCopy(targetPath, revisionPath);
        }
        else
        {
            LOGGER.debug("Page {} already exists.", targetPath);
        }
    }

    @Override
    public void synchronizeLanguageCopy(
            ResourceResolver resolver,
            String sourcePath,
            String targetPath,
            String revisionPath) throws WCMException
    {
        // A missing target is only logged as a warning and is not reported to the caller as an
        // error.
        Resource targetResource = resolver.getResource(targetPath);
        if (targetResource != null)
        {
            PageCopyHandler copyHandler = this.copyHandlerFactory.create(resolver, sourcePath);
            copyHandler.synchronizeLanguageCopy(targetResource, revisionPath);
        }
        else
        {
            LOGGER.warn("Not synchronizing '{}' => '{}': target does not exist", sourcePath, targetPath);
        }
    }

    @Override
    public void processLanguageCopy(
            ResourceResolver resolver,
            String sourcePath,
            String targetPath,
            String targetLanguage) throws WCMException
    {
        Resource targetResource = resolver.getResource(targetPath);
        if (targetResource != null)
        {
            // Each processor works on the same target resource in turn, so a higher-ranked
            // processor's changes are visible to the lower-ranked ones that follow.
            for (LanguageCopyProcessor processor : getOrderedProcessors())
            {
                processor.process(targetResource, targetLanguage);
            }
        }
        else
        {
            LOGGER.warn("Not processing '{}' as it does not exist", targetPath);
        }
    }

    public void registerProcessor(LanguageCopyProcessor processor)
    {
        this.processors.add(processor);
    }

    public void unregisterProcessor(LanguageCopyProcessor processor)
    {
        this.processors.remove(processor);
    }

    /**
     * Sorts a fresh list by descending ranking, so rankings 0, 10 and 5 run as 10, 5, 0. Integer
     * comparison avoids the overflow that subtracting rankings could cause, and the stable sort
     * keeps registration order for equal rankings.
     */
    private Collection<LanguageCopyProcessor> getOrderedProcessors()
    {
        List<LanguageCopyProcessor> ordered = new ArrayList<LanguageCopyProcessor>(this.processors);
        Collections.sort(ordered, new Comparator<LanguageCopyProcessor>()
        {
            @Override
            public int compare(LanguageCopyProcessor o1, LanguageCopyProcessor o2)
            {
                return Integer.valueOf(o2.getRanking()).compareTo(Integer.valueOf(o1.getRanking()));
            }
        });
        return ordered;
    }

    @Override
    public boolean storeTranslatedProperties(ResourceResolver resolver, Iterable<TranslatedProperty> properties)
            throws RepositoryException
    {
        Session session = resolver.adaptTo(Session.class);
        PropertyWriter propertyWriter = new PropertyWriter(session);
        boolean modified = false;
        for (TranslatedProperty property : properties)
        {
          // The |= operator evaluates every write, so all properties are attempted, and the result
          // is true when at least one of them changed. Nothing is saved here.
          modified |= propertyWriter.writeProperty(property.getPath(), property.getValues());
        }
        return modified;
    }

    protected void bindCopyHandlerFactory(CopyHandlerFactory copyHandlerFactory)
    {
        this.copyHandlerFactory = copyHandlerFactory;
    }

    /**
     * Clears the field only when the factory being unbound is the current one, so a late unbind of
     * a replaced factory does not drop its successor.
     */
    protected void unbindCopyHandlerFactory(CopyHandlerFactory factory)
    {
        if (this.copyHandlerFactory == factory)
        {
            this.copyHandlerFactory = null;
        }
    }
}
