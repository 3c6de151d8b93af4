package com.obdetor.fs.ws.client.pscp;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSExceptionCodes;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the resource URL and request headers and data to be sent.
 * 
 */
public class HttpRequestInfo implements WSExceptionCodes {
	/**
	 * The resource URL is appended to the connection's base URL as plain text, with no separator
	 * handling.
	 */
	private String resourceURL = null;
	private Map requestHeaderAttrs = null;
	private byte[] requestDataInBytes = null;

	/**
	 * Sets the resource URL relative to current service URL
	 * 
	 * @param resourceURL
	 *            URL identifying the resource on HTTP server
	 */
	public void setResourceURL(String resourceURL) {
		this.resourceURL = resourceURL;
	}

	/** Gets the resource URL relative to current service URL */
	public String getResourceURL() {
		return resourceURL;
	}

	/**
	 * Adds a request header attribute
	 * 
	 * @param headerName
	 *            name of the header attribute
	 * @param headerValue
	 *            value of the header attribute
	 */
	@SuppressWarnings("unchecked")
	public void addRequestHeaderAttr(String headerName, String headerValue) {
		// The map is created on first use. getRequestHeaderAttrs therefore returns null until a
		// header has been added.
		if (requestHeaderAttrs == null) {
			requestHeaderAttrs = new HashMap();
		}
		// Each header name maps to a list of its values. Repeated values are kept in the order
		// they were added, and each one is sent as a separate header.
		List valueList = (List) requestHeaderAttrs.get(headerName);
		if (valueList == null) {
			valueList = new ArrayList();
			requestHeaderAttrs.put(headerName, valueList);
		}
		valueList.add(headerValue);
	}

	/** Gets request header attributes */
	public Map getRequestHeaderAttrs() {
		return requestHeaderAttrs;
	}

	public void setRequestData(String requestData) throws PSCPException {
		try {
			// Text is sent as UTF-16LE, two bytes per character. For example, "ab" becomes 61 00
			// 62 00. A null argument throws NullPointerException.
			setRequestDataInBytes(requestData.getBytes("UTF-16LE"));
		} catch (UnsupportedEncodingException ue) {
			WSClientLibrary.logInternalError("HttpResponseInfo.getResponseData() :: UnsupportedEncodingException for UTF-16LE ", ue);
			throw new PSCPException(INTERNAL_ERROR, new Object[] {}, ue);
		}
	}

	public String getRequestData() throws PSCPException {
		try {
			// Requires that the request data was set. It decodes with the same UTF-16LE charset
			// used for encoding.
			return new String(requestDataInBytes, "UTF-16LE");
		} catch (UnsupportedEncodingException ue) {
			WSClientLibrary.logInternalError("HttpResponseInfo.getResponseData() :: UnsupportedEncodingException for UTF-16LE ", ue);
			throw new PSCPException(INTERNAL_ERROR, new Object[] {}, ue);
		}
	}

	public void setRequestDataInBytes(byte[] requestDataInBytes) {
		this.requestDataInBytes = requestDataInBytes;
	}

	public byte[] getRequestDataInBytes() {
		return requestDataInBytes;
	}
}
