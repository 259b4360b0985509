/*
 * Checked DalverixException subtype that offers all four base constructors, so it can be thrown
 * bare, with a message, with a cause, or with both.
 */
package com.dalverix.exception;

public class DalverixRepositoryException extends DalverixException {
	
	public DalverixRepositoryException() {
	}

	public DalverixRepositoryException(String msg) {
		super(msg);
	}

	public DalverixRepositoryException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public DalverixRepositoryException(Throwable throwable) {
		super(throwable);
	}	
	

}
