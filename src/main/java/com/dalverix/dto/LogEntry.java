/*
 * Immutable-by-design log record that pairs a message with a timestamp and an error flag.
 * Instances come only from the static factories. The factories without a date stamp the entry with
 * the current time. The package-level factory lets same-package code supply its own date.
 */
package com.dalverix.dto;

import java.util.Date;

public class LogEntry {

    private final String message;
    private final Date timestamp;
    private boolean error;

    /**
     * Stamps the entry with the moment of construction by delegating to the three-argument
     * constructor with a fresh Date.
     */
    private LogEntry(final String message, final boolean isError) {
        this(message, new Date(), isError);
    }

    private LogEntry(final String message, final Date timestamp, final boolean isError) {
        this.message = message;
        this.timestamp = timestamp;
        this.error = isError;
    }

    public static LogEntry info(String message) {
        return new LogEntry(message, false);
    }

    /**
     * Appends the throwable's message directly after the given text with no separator, so "Upload
     * failed: " with "timeout" gives "Upload failed: timeout". A throwable without a message
     * appends the text "null".
     */
    public static LogEntry error(String message, Throwable t) {
        return new LogEntry(message + t.getMessage() , true);
    }

    public static LogEntry error(String message) {
        return new LogEntry(message, true);
    }

    /**
     * Package-private so same-package code can create an info entry with a chosen timestamp
     * instead of the current time.
     */
    static LogEntry info(final String message, final Date date) {
        return new LogEntry(message, date, false);
    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Returns 0 for a null message; otherwise returns the message's own String hash.
     */
    public int getMessageHashCode() {
        return message == null ? 0 : message.hashCode();
    }
}
