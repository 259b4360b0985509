/*
 * Loads digital-asset site configs from JCR. load wraps the node at one path, and loadAll scans
 * the direct children of a configs root. Unlike its sibling repositories, the type check is handed
 * to DalverixSiteConfigType.isDigitalConfigName instead of comparing against a single enum name.
 */
package com.dalverix.translation.dao.smartlingsiteconfig;

import com.dalverix.translation.model.smartlingsiteconfig.DigitalAssetDalverixSiteConfig;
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
@Service(DigitalAssetDalverixSiteConfigRepository.class)
public class DigitalAssetDalverixSiteConfigRepository {
	public DigitalAssetDalverixSiteConfig load(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return new DigitalAssetDalverixSiteConfig(session.getNode(path));
		}
		return null;
	}

	public List<DigitalAssetDalverixSiteConfig> loadAll(Session session, String configsRootPath) throws RepositoryException {
		List<DigitalAssetDalverixSiteConfig> dalverixSiteConfigs = new ArrayList<DigitalAssetDalverixSiteConfig>();
		Node configsRootNode = getNode(session, configsRootPath);
		if (null == configsRootNode) {
			return dalverixSiteConfigs;
		}
		for (Node node : JcrUtils.getChildNodes(configsRootNode)) {
			// Children lacking configType are skipped before the name test, so the property is
			// read only where it exists.
			if (node.hasProperty("configType") && DalverixSiteConfigType
					.isDigitalConfigName(node.getProperty("configType").getString())) {
				dalverixSiteConfigs.add(new DigitalAssetDalverixSiteConfig(node));
			}
		}
		return dalverixSiteConfigs;
	}

	/**
	 * A blank path and a missing node both map to null. In that case loadAll returns its empty
	 * list.
	 */
	private Node getNode(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return session.getNode(path);
		}
		return null;
	}
}
