/*
 * Carries one server reply: the header map and raw body bytes. PSConnection.send fills them
 * through package-private setters, callers read them, and the body is decoded as UTF-16LE text on
 * request.
 */
package com.obdetor.fs.ws.client.pscp;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSExceptionCodes;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the response headers and data received from the server.
 * 
 */
public class HttpResponseInfo implements WSExceptionCodes {
	/**
	 * Starts as an empty map; send replaces it with the connection's header fields, where each
	 * name maps to a list of values.
	 */
	private Map responseHeaderAttrs = new HashMap();
	private byte[] responseDataInBytes = null;

	/**
	 * Sets the response header attributes
	 * 
	 * @param responseHeaderAttrs
	 *            the response header attributes to be set
	 */
	void setResponseHeaderAttrs(Map responseHeaderAttrs) {
		this.responseHeaderAttrs = responseHeaderAttrs;
	}

	/** Gets the response header attributes */
	public Map getResponseHeaderAttrs() {
		return responseHeaderAttrs;
	}

	void setResponseDataInBytes(byte[] responseDataInBytes) {
		this.responseDataInBytes = responseDataInBytes;
	}

	void setResponseData(String responseData) throws PSCPException {
		try {
			// UTF-16LE matches the encoding HttpRequestInfo uses for request text.
			responseDataInBytes = responseData.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException ue) {
			WSClientLibrary.logInternalError("HttpResponseInfo.getResponseData() :: UnsupportedEncodingException for UTF-16LE ", ue);
			throw new PSCPException(INTERNAL_ERROR, new Object[] {}, ue);
		}
	}

	public String getResponseData() throws PSCPException {
		try {
			// Requires the body bytes to have been set; trim drops leading and trailing whitespace
			// and control characters from the decoded text.
			return new String(responseDataInBytes, "UTF-16LE").trim();
		} catch (UnsupportedEncodingException ue) {
			WSClientLibrary.logInternalError("HttpResponseInfo.getResponseData() :: UnsupportedEncodingException for UTF-16LE ", ue);
			throw new PSCPException(INTERNAL_ERROR, new Object[] {}, ue);
		}
	}

	public byte[] getResponseDataInBytes() {
		return responseDataInBytes;
	}
}
