/*
 * Reads locale nodes from a JCR session and wraps each as a CqLocale. It can load one by full
 * path, one by root and code, or every child of a locales root.
 */
package com.dalverix.translation.dao;

import com.google.common.base.Optional;
import com.dalverix.translation.model.CqLocale;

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
@Service(CqLocaleRepository.class)
public class CqLocaleRepository {

	public CqLocale load(Session session, String path) throws RepositoryException {
		if (StringUtils.isNotBlank(path) && session.nodeExists(path)) {
			return new CqLocale(session.getNode(path));
		}
		return null;
	}

	public Optional<CqLocale> load(Session session, String rootPath, String code) throws RepositoryException {
		// A root of /etc/locales and code de give /etc/locales/de. A missing node comes back as an
		// absent Optional instead of null.
		String localePath = rootPath + "/" + code;
		return Optional.fromNullable(load(session, localePath));
	}

	public List<CqLocale> loadAll(Session session, String localesRootPath) throws RepositoryException {
		List<CqLocale> cqLocales = new ArrayList<CqLocale>();
		Node localesRootNode = null;
		if (StringUtils.isNotBlank(localesRootPath) && session.nodeExists(localesRootPath)) {
			localesRootNode = session.getNode(localesRootPath);
		}
		// A blank or missing root yields an empty list. Otherwise every child node becomes a
		// locale, with no filtering by type.
		if (null == localesRootNode) {
			return cqLocales;
		}
		for (Node node : JcrUtils.getChildNodes(localesRootNode)) {
			cqLocales.add(new CqLocale(node));
		}
		return cqLocales;
	}
}
