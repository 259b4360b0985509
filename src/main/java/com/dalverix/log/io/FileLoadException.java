/*
 * Checked DalverixException that FileLoaderService throws, wrapping I/O failures with a message
 * and their cause.
 */
package com.dalverix.log.io;

import com.dalverix.exception.DalverixException;

public class FileLoadException extends DalverixException {
    public FileLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
