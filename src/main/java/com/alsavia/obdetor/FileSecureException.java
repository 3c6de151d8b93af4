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

	public FileSecureException(String string, Throwable throwable) {
		super(string, throwable);
	}

	public FileSecureException(String string) {
		super(string);
	}

	public FileSecureException(Throwable throwable) {
		super(throwable);
	}

}
