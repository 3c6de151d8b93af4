package com.obdetor.fs.ws.client.pscp.exception;

/**
 * Raised when the connection pool already holds its maximum number of connections.
 */
public class PSCPNoMoreConnectionException extends PSCPException {

	private static final long serialVersionUID = 1L;

	public PSCPNoMoreConnectionException(int errCode) {
		super(errCode);
	}
}
