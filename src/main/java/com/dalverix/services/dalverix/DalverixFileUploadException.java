/*
 * A DalverixException subtype that carries a message and, through the second constructor, the
 * underlying cause.
 */
package com.dalverix.services.dalverix;

import com.dalverix.exception.DalverixException;

public class DalverixFileUploadException extends DalverixException {

	public DalverixFileUploadException(String message) {
		super(message);
	}

	public DalverixFileUploadException(String message, Throwable cause) {
		super(message, cause);
	}
}
