/*
 * Holds eight file and response error codes; WSExceptionCodes extends this interface, and these
 * values fill the gaps in its numbering.
 */
package com.obdetor.fs.ws.client.exception;

public interface WSExceptionConstants {	
	public static final int UNPROTECTED_FILE = -600010;
	public static final int INVALID_FILE = -600018;
	public static final int OPEN_EXCLUSIVE_FAIL = -600020;
	public static final int PROTECTED_FILE = -600021;
	public static final int EXT_NOT_SUPPORTED = -600023;
	public static final int FILECONTENT_MODIFIED = -600027;
	public static final int RESPONSE_ERROR = -600036;
	public static final int WSCLIENT_VERSION_NOT_SUPPORTED = -600048;
}
