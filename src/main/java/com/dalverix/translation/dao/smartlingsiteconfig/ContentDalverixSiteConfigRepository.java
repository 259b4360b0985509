/*
 * Loads content-type site configs from JCR. load wraps the node at one path, and loadAll scans the
 * direct children of a configs root and keeps those marked as content. When the path is blank or
 * the node is missing, they return null or an empty list instead of throwing.
 */
package com.dalverix.translation.dao.smartlingsiteconfig;

import com.dalverix.translation.model.smartlingsiteconfig.ContentDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;

@Component
@Service(ContentDalverixSiteConfigRepository.class)
public class ContentDalverixSiteConfigRepository {
	public ContentDalverixSiteConfig load(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return new ContentDalverixSiteConfig(session.getNode(path));
		}
		return null;
	}

	public List<ContentDalverixSiteConfig> loadAll(Session session, String configsRootPath) throws RepositoryException {
		List<ContentDalverixSiteConfig> dalverixSiteConfigs = new ArrayList<ContentDalverixSiteConfig>();
		Node configsRootNode = getNode(session, configsRootPath);
		if (null == configsRootNode) {
			return dalverixSiteConfigs;
		}
		for (Node node : JcrUtils.getChildNodes(configsRootNode)) {
			// A child with no configType property is skipped. The match ignores case, so both
			// CONTENT and content are kept.
			if (node.hasProperty("configType") && DalverixSiteConfigType.CONTENT.name()
					.equalsIgnoreCase(node.getProperty("configType").getString())) {
				dalverixSiteConfigs.add(new ContentDalverixSiteConfig(node));
			}
		}
		return dalverixSiteConfigs;
	}

	/**
	 * A blank path and a missing node both map to null, which loadAll turns into an empty list.
	 */
	private Node getNode(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return session.getNode(path);
		}
		return null;
	}
}
