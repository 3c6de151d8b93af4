package com.obdetor.fs.ws.client.pscp.exception;

/**
 * Raised when the server answers with a session id other than the connection's own.
 */
public class PSCPSessionExpiredException extends PSCPException {

	private static final long serialVersionUID = 1L;

	public PSCPSessionExpiredException(int errCode, Object params[], Throwable ex) {
		super(errCode, params, ex);
	}
}
