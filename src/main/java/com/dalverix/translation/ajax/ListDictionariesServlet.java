/*
 * Lists translation dictionaries as JSON, answering GET and POST the same way. doGet takes a JCR
 * session from the request's resource resolver, loads the dictionaries through the
 * DictionaryManager and passes them to writeJsonResponse. That method writes a total count and,
 * for each dictionary, its path, source locale and target locales. Every locale is written by
 * writeLocale as a code/name pair. Repository and JSON errors are logged and rethrown as
 * ServletException.
 */
package com.dalverix.translation.ajax;

import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DictionaryTargetInfo;
import com.dalverix.workflow.domain.DictionaryInfo;
import com.dalverix.workflow.manager.DictionaryManager;

import java.io.IOException;
import java.util.Collection;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(
		paths = {ListDictionariesServlet.MAPPING_PATH}
)
public class ListDictionariesServlet extends SlingAllMethodsServlet {

	static final String MAPPING_PATH = "/services/translation/dictionaries";

	private static final Logger LOG = LoggerFactory.getLogger(ListDictionariesServlet.class);
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CHARSET_ENCODING = "utf-8";

	@Reference
	private DictionaryManager dictionaryManager;

	@Override
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		ResourceResolver resourceResolver = request.getResourceResolver();
		Session session = resourceResolver.adaptTo(Session.class);

		try {
			final Collection<DictionaryInfo> dictionaries = dictionaryManager.loadDictionaries(session);
			writeJsonResponse(response, dictionaries);
		} catch (RepositoryException e) {
			// This catch also covers repository errors raised while writing, because
			// writeJsonResponse and writeLocale declare RepositoryException.
			LOG.error("Failed to load dictionaries", e);
			throw new ServletException(e);
		} catch (JSONException e) {
			LOG.error("Failed to build JSON response", e);
			throw new ServletException(e);
		}
	}

	// The output has the shape
	// {"total":2,"paths":[{"path":...,"sourceLanguage":{"code":...,"name":...},"targetLanguages":[...]},
	// ...]}, and total is the collection size, so it matches the array length; with no
	// dictionaries it is {"total":0,"paths":[]}.
	private static void writeJsonResponse(SlingHttpServletResponse response, Collection<DictionaryInfo> dictionaries)
			throws IOException, JSONException, RepositoryException {
		response.setContentType(CONTENT_TYPE_JSON);
		response.setCharacterEncoding(CHARSET_ENCODING);
		// Content type and encoding are set before the writer is obtained, so the UTF-8 charset
		// applies to it.
		final JSONWriter w = new JSONWriter(response.getWriter());

		w.object();
		w.key("total").value(dictionaries.size());
		w.key("paths").array();
		for (DictionaryInfo dictionary : dictionaries) {
			w.object();
			w.key("path").value(dictionary.getPath());
			w.key("sourceLanguage");
			writeLocale(w, dictionary.getSourceLocale());
			w.key("targetLanguages").array();
			for (DictionaryTargetInfo targetInfo : dictionary.getTargetLocales()) {
				// Only the CQ locale of each target entry is written.
				writeLocale(w, targetInfo.getCqLocale());
			}
			w.endArray();
			w.endObject();
		}
		w.endArray();
		w.endObject();
	}

	private static void writeLocale(JSONWriter w, CqLocale locale) throws JSONException, RepositoryException {
		// Writes one inline object in which code is getLocale() and name is getFullLocaleName().
		w.object().key("code").value(locale.getLocale()).key("name").value(locale.getFullLocaleName()).endObject();
	}

	protected void bindDictionaryManager(DictionaryManager dictionaryManager) {
		this.dictionaryManager = dictionaryManager;
	}

	protected void unbindDictionaryManager(DictionaryManager dictionaryManager) {
		// The field is cleared only if it still holds the departing instance.
		if (this.dictionaryManager == dictionaryManager) {
			this.dictionaryManager = null;
		}
	}
}
