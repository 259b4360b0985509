/*
 * Checked DalverixException that carries a list of error strings in place of a message; no message
 * reaches the superclass, so getMessage returns null.
 */
package com.dalverix.exception;

import com.google.common.collect.Lists;

import java.util.List;

public class ErrorsAggregatorException extends DalverixException {

    private List<String> errors = Lists.newArrayList();

    public ErrorsAggregatorException(List<String> errors) {
        // Keeps the caller's list itself rather than a copy, and a null argument replaces the
        // empty default.
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}
