/*
 * Checked DalverixException subtype that always takes a message, with an optional cause; it has no
 * no-argument constructor.
 */
package com.dalverix.exception;

public class DalverixDataUpdateException extends DalverixException {

    public DalverixDataUpdateException(String msg) {
        super(msg);
    }

    public DalverixDataUpdateException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
