package com.obdetor.fs.ws.client.pscp;

import java.util.List;

/**
 * The policy server URLs a connection may use, in the order they are tried.
 */
public interface ServerDetails {

	public List getURLs();
}
