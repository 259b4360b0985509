package com.dalverix.exception;

/**
 * Exception class for exceptions related to Dalverix Connector configuration
 */
public class DalverixConfigException extends DalverixException {

	public DalverixConfigException() {
	}

	public DalverixConfigException(String msg) {
		super(msg);
	}

	public DalverixConfigException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public DalverixConfigException(Throwable throwable) {
		super(throwable);
	}

}
