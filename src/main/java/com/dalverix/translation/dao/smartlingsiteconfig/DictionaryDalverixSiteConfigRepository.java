/*
 * Loads dictionary-type site configs from JCR, the same way as the content and tag repositories,
 * except that each config is built with the injected SessionResolver. load wraps the node at a
 * single path, and loadAll keeps the direct children of a configs root whose configType is
 * dictionary. Both return null or an empty list for a blank or missing path.
 */
package com.dalverix.translation.dao.smartlingsiteconfig;

import com.dalverix.translation.model.smartlingsiteconfig.DictionaryDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.service.smartlingsiteconfig.impl.SessionResolver;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;

@Component
@Service(DictionaryDalverixSiteConfigRepository.class)
public class DictionaryDalverixSiteConfigRepository {
	@Reference
	private SessionResolver sessionResolver;


	public DictionaryDalverixSiteConfig load(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			// Each config receives the resolver that is bound to this component at the time of the
			// call.
			return new DictionaryDalverixSiteConfig(session.getNode(path), sessionResolver);
		}
		return null;
	}

	public List<DictionaryDalverixSiteConfig> loadAll(Session session, String configsRootPath) throws RepositoryException {
		List<DictionaryDalverixSiteConfig> dalverixSiteConfigs = new ArrayList<DictionaryDalverixSiteConfig>();
		Node configsRootNode = getNode(session, configsRootPath);
		if (null == configsRootNode) {
			return dalverixSiteConfigs;
		}
		for (Node node : JcrUtils.getChildNodes(configsRootNode)) {
			if (node.hasProperty("configType") && DalverixSiteConfigType.DICTIONARY.name()
					.equalsIgnoreCase(node.getProperty("configType").getString())) {
				dalverixSiteConfigs.add(new DictionaryDalverixSiteConfig(node, sessionResolver));
			}
		}
		return dalverixSiteConfigs;
	}

	private Node getNode(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return session.getNode(path);
		}
		return null;
	}

	protected void bindSessionResolver(SessionResolver sessionResolver) {
		this.sessionResolver = sessionResolver;
	}

	/**
	 * The field is cleared only when the same instance is unbound. This keeps a late unbind from
	 * wiping a resolver that was bound in its place.
	 */
	protected void unbindSessionResolver(SessionResolver sessionResolver) {
		if (this.sessionResolver == sessionResolver) {
			this.sessionResolver = null;
		}
	}
}
