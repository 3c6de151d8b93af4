package com.alsavia.obdetor;

/**
 * Extends Throwable rather than Exception, so a catch of Exception does not catch it. The message
 * is usually a key such as "alsavia.backend.obdetor.*".
 */
public class FileSecureException extends Throwable {

	private static final long serialVersionUID = 5926973269781145021L;

	public FileSecureException() {
		super();
	}

	public FileSecureException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileSecureException(String message) {
		super(message);
	}

	public FileSecureException(Throwable cause) {
		super(cause);
	}

}
