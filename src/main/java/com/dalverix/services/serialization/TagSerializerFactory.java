/*
 * Builds a TagSerializer for one resource. It takes the JCR session from the resource's resolver
 * and uses it to fetch the filter and property handler from the storage. The submission goes to
 * the parent factory, which supplies the relative path resolver. Each getInstance call builds a
 * new filter, property handler and serializer.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertiesFilterStorage;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.dto.submission.Submission;
import com.dalverix.exception.DalverixException;
import com.dalverix.services.Serializer;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;

class TagSerializerFactory extends CommonSerializerFactory implements SerializerFactory {

	private final Resource resource;
	private final PropertiesFilterStorage propertiesFilterStorage;
	private final TranslatableContentConfigurationsService translatableContentConfigurationsService;

	TagSerializerFactory(Resource resource, PropertiesFilterStorage propertiesFilterStorage,
			TranslatableContentConfigurationsService translatableContentConfigurationsService, Submission submission) {
		super(submission);
		this.resource = resource;
		this.propertiesFilterStorage = propertiesFilterStorage;
		this.translatableContentConfigurationsService = translatableContentConfigurationsService;
	}

	@Override
	public Serializer getInstance() throws DalverixException {

		// Sling's adaptTo returns null when the resolver cannot provide a JCR Session, and that
		// null is passed on to the storage unchanged.
		Session session = resource.getResourceResolver().adaptTo(Session.class);
		// Tags reuse the page-content filter and handler; there is no tag-specific configuration
		// here.
		Filter filter = propertiesFilterStorage.getPageContentFilter(session);
		PropertyHandler propertyHandler = propertiesFilterStorage.getPageContentPropertyHandler(session);

		return new TagSerializer(resource, filter, propertyHandler, getRelativePathResolver(), translatableContentConfigurationsService);
	}
}
