/*
 * Outcome of an action, expressed only as a list of error messages. An empty list means success.
 * Each factory gives the result its own new list, and the null checks throw
 * IllegalArgumentException before any result is built.
 */
package com.dalverix.dto.submission;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.Validate;

public class ActionResult {

    private List<String> errors;

    private ActionResult(final List<String> errors) {
        this.errors = errors;
    }

    public static ActionResult successResult() {
        return new ActionResult(Lists.<String>newArrayList());
    }

    public static ActionResult failure(final String message) {
        Validate.notNull(message);
        return new ActionResult(Lists.newArrayList(message));
    }

    /**
     * The messages are copied into a new list, so later changes to the caller's list do not affect
     * this result. An empty input list yields a successful result.
     */
    public static ActionResult withMessages(final List<String> messages) {
        Validate.noNullElements(messages);
        return new ActionResult(Lists.newArrayList(messages));
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Success is defined purely as the absence of error messages.
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
