/*
 * Creates a new MediaFileSerializer for the stored resource on each call; it needs no submission,
 * filter storage or configuration service.
 */
package com.dalverix.services.serialization;

import com.dalverix.services.Serializer;

import org.apache.sling.api.resource.Resource;

class MediaFileSerializerFactory implements SerializerFactory {

    private final Resource resource;

    MediaFileSerializerFactory(Resource resource) {
        this.resource = resource;
    }

    @Override
    public Serializer getInstance() {
        return new MediaFileSerializer(this.resource);
    }
}
