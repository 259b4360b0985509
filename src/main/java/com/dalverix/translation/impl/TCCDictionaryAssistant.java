/*
 * Supplies the dictionary variant of the grid rows. A JCR-SQL2 query finds the language nodes
 * under the requested resource, and stopProcess never rejects one, so each result with a config
 * becomes a row. Source columns come from the node's own properties, and target columns from the
 * node at the path the site config maps it to. A target mapping that fails is logged, and the row
 * then keeps only its source part, so no submission is looked up for it.
 */
package com.dalverix.translation.impl;

import com.dalverix.exception.DalverixConfigException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the English language nodes below the requested resource. Every row gets the site config
 * whose source path is the requested path or one of its parents.
 */
@Component
@Service(TCCDictionaryAssistant.class)
public class TCCDictionaryAssistant extends TCCAbstractAssistant {
    /**
     * Own static logger, since the one in the base class is private.
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(TCCDictionaryAssistant.class);

    /**
     * The child argument is not used, so the same config is looked up again for every row.
     */
    @Override
    protected DalverixSiteConfig getConfig(
            final SlingHttpServletRequest request, final Resource child)
            throws RepositoryException {
        // The same lookup as the factory that chose this assistant: the config whose source path
        // is the request resource's path or one of its parents.
        return siteConfigService.findBySourcePath(request
                .getResourceResolver().adaptTo(Session.class), request
                .getResource().getPath());
    }

    @Override
    protected Iterator<Resource> getResourceIterator(
            final SlingHttpServletRequest request) {
        // ISDESCENDANTNODE matches nodes at any depth below the requested path but not the
        // requested node itself; the path is placed inside the brackets as it stands.
        return request
                .getResourceResolver()
                .findResources(
                        "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE(["
                                + request.getResource().getPath()
                                + "]) AND [jcr:mixinTypes]='mix:language' AND [jcr:language]='en'",
                        "JCR-SQL2");
    }

    @Override
    protected boolean stopProcess(final Resource child) {
        return false;
    }

    @Override
    protected void addContent(Resource child, Map<String, String> row) {
        // Missing properties come back as null, which getFormattedDate turns into a null cell.
        final ValueMap props = child.adaptTo(ValueMap.class);
        row.put("sourcePath", child.getPath());
        row.put("lastModified", getFormattedDate(props.get("jcr:lastModified",
                Date.class)));
        row.put("lastModifiedBy",
                props.get("jcr:lastModifiedBy", String.class));
        row.put("lastReplicated", getFormattedDate(props.get(
                "cq:lastReplicated", Date.class)));
    }

    @Override
    protected void addTargetContent(Map<String, String> row, Resource child,
            String locale, DalverixSiteConfig config)
            throws DalverixConfigException {
        try {
            // A DalverixConfigException here skips both target columns, so the base class sees no
            // targetPath and adds no submission.
            final String targetPath = config.mapToTargetPath(child.getPath(),
                    locale);
            row.put("targetPath", targetPath);

            // Sling's resolve does not return null for a path with no node, so the replication
            // cell ends up null rather than failing.
            final Resource target = child.getResourceResolver().resolve(
                    targetPath);
            final ValueMap targetProps = target.getValueMap();
            row.put("lastTargetReplicated", getFormattedDate(targetProps.get(
                    "cq:lastReplicated", Date.class)));
        } catch (DalverixConfigException exception) {
            // With one placeholder and the exception passed last, SLF4J also logs the stack trace.
            LOGGER.warn("Filling of target content for '{}' will be skipped.",
                    child.getPath(), exception);
        }
    }
}
