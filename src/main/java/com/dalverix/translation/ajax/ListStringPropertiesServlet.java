/*
 * Answers GET for any resource requested with the "strings.dalverix" selector and the json
 * extension, listing that node's string-typed properties as name/text pairs. doGet adapts the
 * resource to a JCR node, and readProperties copies each STRING property into a map.
 * writeJsonResponse then writes that map as a JSON array. Properties of any other type are left
 * out.
 */
package com.dalverix.translation.ajax;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.io.JSONWriter;

/**
 * Bound by selector and extension on any resource, e.g. a request for
 * /content/page.strings.dalverix.json lists the string properties of /content/page.
 */
@SlingServlet(resourceTypes = { "sling/servlet/default" }, selectors = { "strings.dalverix" }, extensions = { "json" })
public class ListStringPropertiesServlet extends SlingAllMethodsServlet {

	@Override
	protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServletException, IOException {
		final Node requestedNode = request.getResource().adaptTo(Node.class);
		// When the resource cannot be adapted to a JCR node, the request gets a 404 and nothing
		// else is written.
		if (requestedNode == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		final Map<String, String> properties = readProperties(requestedNode);

		writeJsonResponse(response, properties);
	}

	private static Map<String, String> readProperties(Node requestedNode) throws ServletException {
		// A HashMap keeps no order, so the output array does not follow the node's property order.
		final Map<String, String> properties = Maps.newHashMap();

		try {
			final PropertyIterator it = requestedNode.getProperties();
			while (it.hasNext()) {
				final Property property = it.nextProperty();
				if (property.getType() == PropertyType.STRING) {
					// A multi-valued property is flattened into one string joined with " | ", so
					// values ["en","de"] become "en | de" and an empty list becomes "".
					if (property.isMultiple()) {
						List<String> propertyValues = Lists.newArrayList();
						for (Value value : property.getValues()) {
							propertyValues.add(value.getString());
						}
						properties.put(property.getName(), StringUtils.join(propertyValues, " | "));
					} else {
						properties.put(property.getName(), property.getValue().getString());
					}
				}
			}
		} catch (RepositoryException e) {
			// A repository error aborts the request as a ServletException before any JSON has been
			// written.
			throw new ServletException(e);
		}
		return properties;
	}

	private static void writeJsonResponse(SlingHttpServletResponse response, Map<String, String> properties) throws IOException, ServletException {
		// Content type and encoding are set before getWriter is called, so the writer uses UTF-8.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		final JSONWriter jsonWriter = new JSONWriter(response.getWriter());

		try {
			// The output is a top-level array such as [{"name":"jcr:title","text":"Home"}], and an
			// empty map gives [].
			jsonWriter.array();
			for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
				jsonWriter.object()
						.key("name").value(propertyEntry.getKey())
						.key("text").value(propertyEntry.getValue())
						.endObject();
			}
			jsonWriter.endArray();
		} catch (JSONException e) {
			throw new ServletException(e);
		}

	}
}
