package com.obdetor.fs.ws.client.exception;

import com.obdetor.fs.helper.exception.FSHelperException;

/**
 * Raised by the web service client. It is an FSHelperException, so the helper library's catch
 * blocks take it, and its message comes from the same code table.
 */
public class WSClientException extends FSHelperException {

	private static final long serialVersionUID = 1L;

	public WSClientException(int errCode) {
		super(errCode);
	}

	public WSClientException(int errCode, Object params[]) {
		super(errCode, params);
	}

	public WSClientException(int errCode, Object params[], Throwable ex) {
		super(errCode, params, ex);
	}
}
