package com.obdetor.fs.ws.client.pscp;

/**
 * The HTTP proxy that connections go through.
 */
public interface ProxyDetails {

	public String getServer();

	public int getPort();
}
