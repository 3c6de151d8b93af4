package com.obdetor.smail.exception;

/**
 * Stand-in for the maker's secure mail library, which is not available here: a failure of the
 * mail library.
 */
public class SMailException extends Exception {

	private static final long serialVersionUID = 1L;

	public SMailException(String message, Throwable cause) {
		super(message, cause);
	}
}
