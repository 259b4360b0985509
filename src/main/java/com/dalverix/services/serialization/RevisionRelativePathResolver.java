/*
 * Maps absolute property paths under a root node, such as a frozen revision node, onto paths
 * starting with jcr:content/. For example, with root /a/frozen, the path /a/frozen/title/text
 * becomes jcr:content/title/text.
 */
package com.dalverix.services.serialization;

import com.google.common.base.Preconditions;

class RevisionRelativePathResolver implements RelativePathResolver {

    private final String resourcePath;

    RevisionRelativePathResolver(String resourcePath) {
        Preconditions.checkNotNull(resourcePath, "Absolute path of node can't be null");
        this.resourcePath = resourcePath;
    }

    @Override
    public String resolveRelativePath(String absolutePath) {
        Preconditions.checkNotNull(absolutePath, "Absolute path of node property can't be null");
        Preconditions.checkState(absolutePath.startsWith(resourcePath),
                    "Absolute path of node property should start with resource path");
        // String.replace substitutes every occurrence of the root followed by a slash; a path
        // equal to the root itself has no trailing slash and comes back unchanged.
        return absolutePath.replace(resourcePath + "/", "jcr:content/");
    }

}
