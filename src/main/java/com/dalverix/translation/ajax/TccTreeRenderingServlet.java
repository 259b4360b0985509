/*
 * Serves a JSON array that describes the direct children of the requested resource for a tree
 * view, answering GET requests made with the tree.tcc selector and the json extension. doGet hands
 * the request to getTreeContent, which walks the children and asks showNodeInTree whether each one
 * belongs in the tree. For each child that is shown, it builds a map and adds config details when
 * the site config service finds a config for the child's path. The injected site config service is
 * the only state shared across requests. A RepositoryException on one child is logged, that child
 * is left out, and the loop goes on.
 */
package com.dalverix.translation.ajax;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(resourceTypes = {"sling/servlet/default"}, selectors = "tree.tcc", extensions = {"json"})
public class TccTreeRenderingServlet extends SlingAllMethodsServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(TccTreeRenderingServlet.class);

    // One mapper is shared by every request and is never reconfigured after it is created.
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Reference
    private DalverixSiteConfigService siteConfigService;

    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        // When no child passes showNodeInTree, the list is empty and the response body is [].
        List<?> treeContent = getTreeContent(request);

        response.getWriter().print(MAPPER.writeValueAsString(treeContent));
    }

    private List<?> getTreeContent(final SlingHttpServletRequest request) {
        List<Map<String, Object>> nodes = Lists.newArrayList();
        // Only direct children are listed, so the client loads deeper levels with further
        // requests.
        Iterator<Resource> children = request.getResource().listChildren();
        while (children.hasNext()) {
            Resource child = children.next();
            try {
                if (showNodeInTree(child)) {
                    // Both name and text hold the child's name. A child with no config gets only
                    // these two keys.
                    final Map<String, Object> node = Maps.newHashMap();
                    node.put("name", child.getName());
                    node.put("text", child.getName());

                    // When this finds nothing, the node has no type, translatable or languages
                    // keys at all, unlike the output of the tree.dalverix servlet.
                    DalverixSiteConfig config = siteConfigService.findBySourcePath(child.getPath());
                    if (config != null) {
                        final DalverixSiteConfigType configType = config.getConfigType();
                        node.put("type", configType.name());

                        List<? extends TargetInfo> targetInfoList = config.getTargetInfoList();
                        // True when the config has at least one target, even if it is a DICTIONARY
                        // config.
                        node.put("translatable", !targetInfoList.isEmpty());

                        // The list is stored before the loop and fetched back for each target.
                        // Example: a config with two targets gives languages as two maps, each
                        // with code and name.
                        node.put("languages", Lists.newArrayList());
                        for (TargetInfo targetInfo : targetInfoList) {
                            CqLocale targetLocale = targetInfo.getCqLocale();
                            Map<String, String> lang = Maps.newHashMap();
                            lang.put("code", targetLocale.getLocale());
                            lang.put("name", targetLocale.getFullLocaleName());
                            ((List<Map>) node.get("languages")).add(lang);
                        }
                    }
                    nodes.add(node);
                }
            } catch (RepositoryException e) {
                // The exception comes from showNodeInTree, so nodes.add is never reached for this
                // child.
                LOGGER.error("Couldn't add subnode with path '{}' to TCC tree.", child.getPath(), e);
            }
        }
        return nodes;
    }

    // Hides jcr:content and sling:MessageEntry children. Any other child is shown if some config
    // matches it. DICTIONARY configs show the nodes on the way down to their source path. CONTENT
    // configs, only under /content, show both those nodes and everything below the source path.
    // Matching is by path segment, and a config with an empty or missing source path matches nothing.
    // findAll runs once per child.
    private boolean showNodeInTree(final Resource child) throws RepositoryException {
        if (child.getName().equals("jcr:content") || child.isResourceType("sling:MessageEntry")) {
            return false;
        }
        for (DalverixSiteConfig dalverixSiteConfig : siteConfigService.findAll()) {
            String sourcePath = dalverixSiteConfig.getSourcePath();
            String nodePath = child.getPath();
            if (StringUtils.isEmpty(sourcePath)) {
                continue;
            }
            // Example: with sourcePath /content/site/en, a DICTIONARY config shows /content,
            // /content/site and /content/site/en but not /content/site/en/page. A CONTENT config
            // also shows /content/site/en/page.
            if (dalverixSiteConfig.getConfigType().equals(DalverixSiteConfigType.DICTIONARY)) {
                if (Text.isDescendantOrEqual(nodePath, sourcePath)) {
                    return true;
                }

            } else if (dalverixSiteConfig.getConfigType().equals(DalverixSiteConfigType.CONTENT) && nodePath.startsWith("/content") && (Text.isDescendantOrEqual(
                    nodePath, sourcePath) || Text.isDescendantOrEqual(sourcePath, nodePath))) {
                return true;
            }
        }
        // Reached when no config matched, and also when findAll returns no configs.
        return false;
    }

    protected void bindSiteConfigService(DalverixSiteConfigService siteConfigService) {
        this.siteConfigService = siteConfigService;
    }

    protected void unbindSiteConfigService(DalverixSiteConfigService service) {
        // The field is cleared only when the outgoing service is the one held, so a replacement
        // that was bound first is kept.
        if (this.siteConfigService == service) {
            this.siteConfigService = null;
        }
    }
}
