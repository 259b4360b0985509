/*
 * Site configuration for tags: its targets are read as TagTargetInfo objects, and a tag path stays
 * the same in every target.
 */
package com.dalverix.translation.model.smartlingsiteconfig;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class TagDalverixSiteConfig extends DalverixSiteConfig {

    public TagDalverixSiteConfig(Node contentNode) throws RepositoryException {
        super(contentNode);
    }

    @Override
    public List<TagTargetInfo> getTargetInfoList() {
        List<TagTargetInfo> list = new ArrayList<>();
        for(TargetInfo targetInfo : super.getBaseTargetInfoList()){
            // getTargetInfo below returns a TagTargetInfo for each target node, which is what this
            // cast expects.
            list.add((TagTargetInfo) targetInfo);
        }
        return list;
    }

    @Override
    String mapToTargetPath(TargetInfo targetInfo, String sourcePath) {
        // The target is ignored because tags keep their source path in every target.
        return sourcePath;
    }

    @Override
    protected TagTargetInfo getTargetInfo(Node targetNode) throws RepositoryException {
        return new TagTargetInfo(targetNode);
    }
}
