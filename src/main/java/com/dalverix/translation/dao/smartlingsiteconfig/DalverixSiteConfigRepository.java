/*
 * Changes stored site configs through a JCR session. delete removes a named config under a root,
 * and getChildNodeByName fetches or creates a child under a parent path. removeOldChildren prunes
 * a config's content node down to a given set of names. delete and removeOldChildren save the
 * session themselves; getChildNodeByName does not.
 */
package com.dalverix.translation.dao.smartlingsiteconfig;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;

@Component
@Service(DalverixSiteConfigRepository.class)
public class DalverixSiteConfigRepository {

	/**
	 * A missing root or child, or a blank name, is silently ignored. save still runs, so any other pending changes
	 * on this session are persisted too.
	 */
	public void delete(Session session, String nodeName, String configsRootPath) throws RepositoryException {
		Node configsRootNode = getNode(session, configsRootPath);
		if (null != configsRootNode && StringUtils.isNotBlank(nodeName) && configsRootNode.hasNode(nodeName)) {
			configsRootNode.getNode(nodeName).remove();
		}
		session.save();
	}

	public Node getChildNodeByName(Session session, String childNodeName, String nodePath)
			throws RepositoryException {
		Node parentNode = getNode(session, nodePath);
		if (null == parentNode) {
			return null;
		}
		Node contentNode;
		if (parentNode.hasNode(childNodeName)) {
			contentNode = parentNode.getNode(childNodeName);
		} else {
			// The new nt:unstructured child stays pending until a later session save. A missing
			// parent gives null and creates nothing.
			contentNode = parentNode.addNode(childNodeName, "nt:unstructured");
		}
		return contentNode;
	}

	public void removeOldChildren(Session session, DalverixSiteConfig dalverixSiteConfig, List<String> newChildrenNodeNames) throws RepositoryException {
		for (Node childNode : JcrUtils.getChildNodes(dalverixSiteConfig.getContentNode())) {
			// Children are kept only on an exact name match, so an empty list removes every child
			// of the content node.
			if (!newChildrenNodeNames.contains(childNode.getName())) {
				childNode.remove();
			}
		}
		session.save();
	}

	private Node getNode(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return session.getNode(path);
		}
		return null;
	}
}
