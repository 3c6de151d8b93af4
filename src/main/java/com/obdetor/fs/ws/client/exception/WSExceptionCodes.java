/*
 * Defines the negative integer error codes carried by PSCPException, running from -600000 to
 * -600088, where a constant named ERROR_CODE_n holds -n. It extends WSExceptionConstants, whose
 * codes fill the gaps in this list. A class that implements this interface, as HttpRequestInfo,
 * HttpResponseInfo and PSConnection do, can therefore use every code without a prefix. Together
 * the two interfaces define every value in that range.
 */
package com.obdetor.fs.ws.client.exception;

public interface WSExceptionCodes extends WSExceptionConstants {
	/**
	 * None of the ERROR_CODE_ constants is thrown by PSConnection, HttpRequestInfo or
	 * HttpResponseInfo.
	 */
	public static final int ERROR_CODE_600000 = -600000;
	public static final int ERROR_CODE_600001 = -600001;
	public static final int ERROR_CODE_600002 = -600002;
	public static final int ERROR_CODE_600003 = -600003;
	public static final int ERROR_CODE_600004 = -600004;
	public static final int ERROR_CODE_600005 = -600005;
	public static final int ERROR_CODE_600006 = -600006;
	public static final int ERROR_CODE_600007 = -600007;
	public static final int ERROR_CODE_600008 = -600008;
	public static final int ERROR_CODE_600009 = -600009;
	public static final int ERROR_CODE_600011 = -600011;
	public static final int ERROR_CODE_600012 = -600012;
	public static final int ERROR_CODE_600013 = -600013;
	public static final int ERROR_CODE_600014 = -600014;
	public static final int ERROR_CODE_600015 = -600015;
	public static final int ERROR_CODE_600016 = -600016;
	public static final int ERROR_CODE_600017 = -600017;
	public static final int ERROR_CODE_600019 = -600019;
	public static final int ERROR_CODE_600022 = -600022;
	public static final int ERROR_CODE_600024 = -600024;
	public static final int ERROR_CODE_600025 = -600025;
	public static final int ERROR_CODE_600026 = -600026;
	public static final int ERROR_CODE_600028 = -600028;
	public static final int ERROR_CODE_600029 = -600029;
	public static final int ERROR_CODE_600030 = -600030;
	public static final int ERROR_CODE_600031 = -600031;
	public static final int ERROR_CODE_600032 = -600032;
	public static final int ERROR_CODE_600033 = -600033;
	public static final int ERROR_CODE_600034 = -600034;
	public static final int ERROR_CODE_600035 = -600035;
	public static final int ERROR_CODE_600037 = -600037;
	public static final int ERROR_CODE_600038 = -600038;
	public static final int ERROR_CODE_600039 = -600039;
	public static final int ERROR_CODE_600040 = -600040;
	public static final int ERROR_CODE_600041 = -600041;
	public static final int ERROR_CODE_600042 = -600042;
	public static final int ERROR_CODE_600043 = -600043;
	public static final int ERROR_CODE_600044 = -600044;
	public static final int ERROR_CODE_600045 = -600045;
	public static final int ERROR_CODE_600046 = -600046;
	public static final int ERROR_CODE_600047 = -600047;
	public static final int ERROR_CODE_600048 = -600048;
	public static final int ERROR_CODE_600049 = -600049;
	public static final int ERROR_CODE_600050 = -600050;
	/**
	 * Thrown by the request and response holders when the platform lacks UTF-16LE, wrapping the
	 * UnsupportedEncodingException with an empty argument array.
	 */
	public static final int INTERNAL_ERROR = -600051;
	public static final int ERROR_CODE_600052 = -600052;
	public static final int ERROR_CODE_600053 = -600053;
	public static final int ERROR_CODE_600054 = -600054;
	/**
	 * PSConnection login raises this when the connection already holds a non-blank session id.
	 */
	public static final int ALREADY_INITIALIZED = -600055;
	public static final int CONFIG_NULL = -600056;
	/**
	 * Wraps whatever PSCPException the configured LoginHandler.login throws, so callers see one
	 * code for any authentication failure.
	 */
	public static final int AUTHENTICATION_FAILED = -600057;
	/**
	 * Raised after the ping when no Set-Cookie value starting with JSESSIONID produced a non-blank
	 * session id.
	 */
	public static final int SESSION_ID_MISSING = -600058;
	/**
	 * Raised by terminate when logout fails; the session is still expired in its finally block.
	 */
	public static final int LOGOUT_FAILED = -600059;
	/**
	 * Except ERROR_CODE_600061, the codes from here to READ_RESPONSE_FAILED follow the order of
	 * checks in PSConnection.send, so the code shows which step stopped the request.
	 */
	public static final int URL_EMPTY = -600060;
	public static final int ERROR_CODE_600061 = -600061;
	public static final int REQUEST_NULL = -600062;
	public static final int RESOURCE_URL_EMPTY = -600063;
	/**
	 * This and the I/O codes after it, except INVALID_PROXY and SESSION_EXPIRED, pass the merged
	 * request URL as the single message argument.
	 */
	public static final int MALFORMED_URL = -600064;
	public static final int INVALID_PROXY = -600065;
	public static final int OPEN_CONNECTION_FAILED = -600066;
	public static final int OPEN_OUTPUT_FAILED = -600067;
	public static final int WRITE_FAILED = -600068;
	public static final int FLUSH_FAILED = -600069;
	public static final int CONNECT_FAILED = -600070;
	/**
	 * Carried by PSCPSessionExpiredException with the old and new session ids as arguments, raised
	 * when the server answers with a different JSESSIONID.
	 */
	public static final int SESSION_EXPIRED = -600071;
	public static final int READ_RESPONSE_FAILED = -600072;
	public static final int ERROR_CODE_600073 = -600073;
	/**
	 * Raised by login when the Config returns no LoginHandler; this is checked before the session
	 * id is fetched.
	 */
	public static final int LOGIN_HANDLER_NULL = -600074;
	public static final int ERROR_CODE_600075 = -600075;
	public static final int ERROR_CODE_600076 = -600076;
	public static final int ERROR_CODE_600077 = -600077;
	public static final int ERROR_CODE_600078 = -600078;
	public static final int ERROR_CODE_600079 = -600079;
	public static final int ERROR_CODE_600080 = -600080;
	public static final int ERROR_CODE_600081 = -600081;
	public static final int ERROR_CODE_600082 = -600082;
	public static final int ERROR_CODE_600083 = -600083;
	public static final int ERROR_CODE_600084 = -600084;
	public static final int ERROR_CODE_600085 = -600085;
	public static final int ERROR_CODE_600086 = -600086;
	public static final int ERROR_CODE_600087 = -600087;
	public static final int ERROR_CODE_600088 = -600088;	
}
