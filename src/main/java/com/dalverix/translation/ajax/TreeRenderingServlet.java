/*
 * Answers GET requests made with the tree.dalverix selector and the json extension. It adapts the
 * requested resource to a JCR Node, replies 404 when that fails, and otherwise streams a JSON
 * array with one object per direct child node. Each object is written by writeTreeNodeAsJson using
 * the targets that translationTargetsFor finds. That method tries a CONTENT site config for the
 * node's path first, then a TAG config, and falls back to an empty list. Repository and JSON
 * errors are both wrapped in ServletException.
 */
package com.dalverix.translation.ajax;

import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;

/**
 * Handles GET for any resource requested with the tree.dalverix selector and json extension.
 * Unlike tree.tcc, every child node is listed, with no filtering.
 */
@SlingServlet(
    resourceTypes = {"sling/servlet/default"},
    selectors = "tree.dalverix",
    extensions = {"json"}
)
public class TreeRenderingServlet extends SlingAllMethodsServlet {

    // Set by bindSiteConfigService. unbindSiteConfigService clears it only when the outgoing
    // service is the one held.
    @Reference
    private DalverixSiteConfigService siteConfigService;

    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws ServletException, IOException {
        // A resource that does not adapt to a JCR Node, such as a missing one, is not found.
        Node requestedNode = request.getResource().adaptTo(Node.class);
        if (requestedNode == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Headers are set only after the node check, so a 404 reply does not carry the JSON
        // content type.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSONWriter jsonWriter = new JSONWriter(response.getWriter());
        try {
            // The array is opened before the loop, so a node without children produces [].
            jsonWriter.array();
            NodeIterator it = requestedNode.getNodes();
            while (it.hasNext()) {
                Node node = it.nextNode();

                String name = node.getName();
                // Runs one lookup per child, and two lookups when no CONTENT config exists for it.
                List<? extends TargetInfo> targetInfoList = translationTargetsFor(node);
                writeTreeNodeAsJson(jsonWriter, name, targetInfoList);
            }
            jsonWriter.endArray();

        } catch (RepositoryException | JSONException e) {
            throw new ServletException(e);
        }
    }

    // Every object carries all four keys. For example, a child named about with no config gives
    // {"name":"about","text":"about","translatable":false,"languages":[]}.
    private static void writeTreeNodeAsJson(final JSONWriter jsonWriter, final String name, final List<? extends TargetInfo> targetInfoList) throws JSONException {
        jsonWriter.object();
        jsonWriter.key("name").value(name);
        jsonWriter.key("text").value(name);
        jsonWriter.key("translatable").value(!targetInfoList.isEmpty());
        jsonWriter.key("languages").array();
        for (TargetInfo targetInfo : targetInfoList) {
            CqLocale targetLocale = targetInfo.getCqLocale();
            jsonWriter.object()
                .key("code").value(targetLocale.getLocale())
                .key("name").value(targetLocale.getFullLocaleName())
                .endObject();
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
    }

    private List<? extends TargetInfo> translationTargetsFor(final Node node) throws RepositoryException {
        // The empty default means a node with no matching config is written with translatable
        // false and no languages.
        List<? extends TargetInfo> result = Collections.emptyList();
        // The lookup uses the node's own session and is limited to CONTENT configs.
        DalverixSiteConfig config = siteConfigService.findBySourcePath(node.getSession(), node.getPath(), DalverixSiteConfigType.CONTENT);
        if (config == null) {
            // The TAG lookup is tried only when no CONTENT config was found, so CONTENT wins when
            // both exist.
            config = siteConfigService.findBySourcePath(node.getSession(), node.getPath(), DalverixSiteConfigType.TAG);
        }
        if (config != null) {
            result = config.getTargetInfoList();
        }
        return result;
    }

    protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    protected void unbindSiteConfigService(DalverixSiteConfigService service) {
        if (this.siteConfigService == service) {
            this.siteConfigService = null;
        }
    }
}
