/*
 * Checked exception type for the app; its four constructors only pass message and cause through to
 * Exception, adding no fields.
 */
package com.jalvirix.exception;

/**
 * AppException异常类
 */

public class AppException extends Exception {
	
	private static final long serialVersionUID = 1L; 

	public AppException() {
		super();
	}

	public AppException(String detailMessage) {
		super(detailMessage);
	}

	public AppException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AppException(Throwable throwable) {
		super(throwable);
	}
}
