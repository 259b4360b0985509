/*
 * Sets the jcr:language property on a copied page's jcr:content child to the target language, but
 * only when that property already exists there. A missing jcr:content node or a missing property
 * is logged at trace level and left alone, so the property is never added. The component declares
 * enabled with a default of true, unlike the base class default of false.
 */
package com.dalverix.content.impl.processors;

import com.dalverix.content.LanguageCopyProcessor;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;

/**
 * Rewrites the jcr:language property of the page content when creating a language copy.
 */
@Service
@Component(label="Dalverix - Language Property Rewriter",
  metatype=true,
  description="Rewrites 'jcr:language' property on pages when creating a language copy")
@Property(name="enabled",
  boolValue=true,
  label="Enabled",
  description="Will do nothing if disabled.")
public class LanguagePropertyRewriter 
 extends BaseLanguageCopyProcessor
 implements LanguageCopyProcessor {
	
	@Override
	protected void doProcessing(Resource targetResource, String targetLanguage) {
		Node targetNode = targetResource.adaptTo(Node.class);
		try {
			if(targetNode.hasNode("jcr:content")) {
				Node pageContentNode = targetNode.getNode("jcr:content");
				// The name is in JCR expanded form, the namespace URI in braces, which names the
				// same jcr:language property.
				if(pageContentNode.hasProperty("{http://www.jcp.org/jcr/1.0}language")) {
					LOGGER.debug("Setting jcr:language for path=\"{}\" to language=\"{}\"", targetNode.getPath(), targetLanguage);
					pageContentNode.setProperty("{http://www.jcp.org/jcr/1.0}language", targetLanguage);
				} else {
					LOGGER.trace("Setting jcr:language is not present in path=\"{}\" and will not be updated", targetNode.getPath());
				}
			} else {
				LOGGER.trace("Node jcr:content is not found under path=\"{}\" so jcr:language will not be updated", targetNode.getPath());
			}
		} catch (RepositoryException e) {
			LOGGER.error("Could not update jcr:language property on path=\"{}\"", targetResource.getPath(), e);
		}
	}
}
