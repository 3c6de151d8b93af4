package com.obdetor.fs.ws.client.pscp.exception;

import com.obdetor.fs.helper.exception.FSHelperException;

/**
 * Raised by the policy server connection and its pool. The (int, String) form carries a code and
 * text sent by the server as they are.
 */
public class PSCPException extends FSHelperException {

	private static final long serialVersionUID = 1L;

	public PSCPException(int errCode) {
		super(errCode);
	}

	public PSCPException(int errCode, Object params[]) {
		super(errCode, params);
	}

	public PSCPException(int errCode, Object params[], Throwable ex) {
		super(errCode, params, ex);
	}

	public PSCPException(int errorCode, String message) {
		super(errorCode, message);
	}
}
