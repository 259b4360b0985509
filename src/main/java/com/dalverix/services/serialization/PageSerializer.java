/*
 * Serializes a page resource through CommonContentSerializer, using whatever page-content filter
 * and property handler its factory supplies, and adds no behaviour of its own. Both the live page
 * and a frozen revision node are serialized through it, differing only in the resource and the
 * path resolver.
 */
package com.dalverix.services.serialization;

import com.dalverix.configuration.mapping.Filter;
import com.dalverix.configuration.mapping.PropertyHandler;
import com.dalverix.translation.service.smartlingsiteconfig.TranslatableContentConfigurationsService;

import org.apache.sling.api.resource.Resource;

class PageSerializer extends CommonContentSerializer {

    PageSerializer(Resource page,
                   Filter pageContentFilter,
                   PropertyHandler pageContentPropertyHandler,
                   RelativePathResolver relativePathResolver,
                   TranslatableContentConfigurationsService translatableContentConfigurationsService) {
        super(page, pageContentFilter, pageContentPropertyHandler, relativePathResolver,
              translatableContentConfigurationsService);
    }

}
