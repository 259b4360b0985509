package com.dalverix.services;

import com.dalverix.exception.DalverixException;

/**
 * Failure to produce the file sent for translation.
 */
public class DalverixSerializeException extends DalverixException {

    public DalverixSerializeException(String msg) {
        super(msg);
    }

    public DalverixSerializeException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
