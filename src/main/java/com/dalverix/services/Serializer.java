package com.dalverix.services;

import java.io.File;

public interface Serializer {

    /**
     * Produces the file sent for translation. Failure is reported as DalverixSerializeException.
     */
    File getFileForTranslation() throws DalverixSerializeException;
}
