package com.dalverix.exception;

/**
 * Exception thrown when was a failure during dalverix job creating
 *
 */
public class JobCreationException extends DalverixException {

    public JobCreationException(String msg) {
        super(msg);
    }

}
