/*
 * Collects tag-type site configs from JCR. It scans the direct children of a configs root and
 * keeps those whose configType equals TAG, ignoring case.
 */
package com.dalverix.translation.dao.smartlingsiteconfig;

import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TagDalverixSiteConfig;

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
@Service(TagDalverixSiteConfigRepository.class)
public class TagDalverixSiteConfigRepository {

	public List<TagDalverixSiteConfig> loadAll(Session session, String configsRootPath) throws RepositoryException {
		List<TagDalverixSiteConfig> dalverixSiteConfigs = new ArrayList<TagDalverixSiteConfig>();
		// A blank or missing root skips the scan and returns the empty list, so callers never get
		// null.
		if (!StringUtils.isBlank(configsRootPath) && session.nodeExists(configsRootPath)) {
			Node configsRootNode = session.getNode(configsRootPath);
			for (Node node : JcrUtils.getChildNodes(configsRootNode)) {
				// Children without a configType property are left out.
				if (node.hasProperty("configType") && DalverixSiteConfigType.TAG.name()
						.equalsIgnoreCase(node.getProperty("configType").getString())) {
					dalverixSiteConfigs.add(new TagDalverixSiteConfig(node));
				}
			}
			return dalverixSiteConfigs;
		}
		return dalverixSiteConfigs;
	}
}
