package com.dalverix.services.serialization;

import com.dalverix.exception.DalverixException;
import com.dalverix.services.Serializer;

/**
 * Each factory is bound to one resource and submission, and getInstance builds a serializer for
 * them.
 */
interface SerializerFactory {

    /**
     * @return new instance of Serializer
     * @throws DalverixException
     */
    Serializer getInstance() throws DalverixException;

}
