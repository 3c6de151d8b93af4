/*
 * Login steps that PSConnection delegates: ping returns the JSESSIONID cookie, login authenticates
 * the session, and logout ends it.
 */
package com.obdetor.fs.ws.client.pscp;

import com.obdetor.fs.ws.client.pscp.exception.PSCPException;

public interface LoginHandler {
	public void login(PSConnection connection) throws PSCPException;

	public void logout(PSConnection connection) throws PSCPException;

	public HttpResponseInfo ping(PSConnection connection) throws PSCPException;
}
