/*
 * Copies a DAM asset's original binary, unchanged, into a temporary file for translation, keeping
 * the asset's file extension. getFileForTranslation first rejects a NonExistingResource, then
 * adapts the resource to Asset and streams its original rendition into the file. Unlike the other
 * serializers, it uses no filter, property handler or path resolver.
 */
package com.dalverix.services.serialization;

import com.day.cq.dam.api.Asset;
import com.dalverix.services.DalverixSerializeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MediaFileSerializer extends BaseSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MediaFileSerializer.class);

    private final Resource resource;

    MediaFileSerializer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public File getFileForTranslation() throws DalverixSerializeException {
        // Sling resolvers return NonExistingResource for a missing path, so this check reports the
        // path before adaptTo is tried.
        if (resource instanceof NonExistingResource) {
            LOGGER.error("Serialization of file failed. Resource not found: {}", resource.getPath());
            throw new DalverixSerializeException("Serialization of file failed. Resource not found:" +
                                                      resource.getPath());
        }

        Asset sourceAsset = resource.adaptTo(Asset.class);
        // For example, an asset named "brochure.pdf" gives ".pdf", and a name with no dot gives
        // "." alone.
        String extension = "." + FilenameUtils.getExtension(sourceAsset.getName());

        try {
            File file = getTempFile(extension);
            // Try-with-resources closes both streams even when the copy fails; the IOException is
            // then rethrown as DalverixSerializeException.
            try (InputStream inputStream = sourceAsset.getOriginal().getStream();
                 OutputStream outputStream = new FileOutputStream(file)) {
                IOUtils.copy(inputStream, outputStream);
            }
            return file;
        } catch (IOException e) {
            throw new DalverixSerializeException("Serialization of file failed", e);
        }
    }

}
