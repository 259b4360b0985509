package com.dalverix.exception;

/**
 * Base exception class for all Dalverix Connnector exceptions.
 */
public class DalverixException extends Exception {

	public DalverixException(){
		super();
	}

	public DalverixException(String msg) {
		super(msg);
	}

	public DalverixException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public DalverixException(Throwable throwable) {
		super(throwable);
	}
}
