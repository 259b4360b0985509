/*
 * Checked DalverixException whose single constructor requires both a message and a cause.
 */
package com.dalverix.log.io;

import com.dalverix.exception.DalverixException;

public class DalverixIOException extends DalverixException {
    public DalverixIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
