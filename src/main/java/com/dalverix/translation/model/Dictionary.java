/*
 * Finds, among a dictionary root's direct children, the branch whose jcr:language property equals
 * a given language, returning the first match in iteration order or null when none matches.
 */
package com.dalverix.translation.model;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

public class Dictionary {

    private final Node rootNode;

    public Dictionary(Node rootNode) {
        this.rootNode = rootNode;
    }

    // returns translation branch for given language
    public Node getBranchForLanguage(String langID) throws RepositoryException {
        NodeIterator nodes = rootNode.getNodes();
        while(nodes.hasNext()) {
            Node aNode = nodes.nextNode();
            if (isPropertyEqual(aNode, "jcr:language", langID)) {
                return aNode;
            }
        }
        return null;
    }

    public static boolean isPropertyEqual(Node aNode, String propName, String value) throws RepositoryException {
        // hasProperty is checked first because getProperty throws when the property is absent; the
        // comparison is case-sensitive.
        return aNode.hasProperty(propName) && aNode.getProperty(propName).getString().equals(value);
    }
}
