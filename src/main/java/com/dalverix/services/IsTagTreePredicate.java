/*
 * Registers a named resource predicate that accepts the tag root folders and their ancestors, plus
 * tags whose parent is not a tag.
 */
package com.dalverix.services;

import com.day.cq.commons.predicate.AbstractResourcePredicate;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Component(immediate = true)
@Service(Predicate.class)
@Properties(@Property(name="predicate.name", value="smartlingtag"))
public class IsTagTreePredicate extends AbstractResourcePredicate implements Predicate {

    private static final List<String> ROOT_TAGS_PATH = ImmutableList.of("/content/cq:tags", "/etc/tags");
    private static final String TAG_RESOURCE_TYPE = "cq/tagging/components/tag";

    @Override
    public boolean evaluate(Resource resource) {

        // A resource passes if isTagsFolder holds, or if it is a tag whose parent is not a tag,
        // meaning the top tag of a tree. The root "/" already satisfies isTagsFolder, so getParent
        // is never asked of it.
        return isTagsFolder(resource) || (isTagResource(resource) && !isTagResource(resource.getParent()));
    }

    private boolean isTagResource(Resource resource) {
        ValueMap properties = resource.getValueMap();
        // A missing sling:resourceType falls back to empty and does not match.
        String resType = PropertiesUtil.toString(properties.get("sling:resourceType"),
                StringUtils.EMPTY);

        return TAG_RESOURCE_TYPE.equals(resType);
    }

    private boolean isTagsFolder(Resource resource) {
        for (String rootTagPath : ROOT_TAGS_PATH) {
            // Tests whether the resource path is a string prefix of a root path, so ancestors
            // match too: "/etc" passes through "/etc/tags", while "/etc/tags/a" does not.
            if (rootTagPath.startsWith(resource.getPath())) {
                return true;
            }
        }
        return false;
    }
}
