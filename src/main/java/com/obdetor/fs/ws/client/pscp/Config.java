/*
 * Supplies the server URLs, proxy, login handler and pool settings that PSConnection reads.
 */
package com.obdetor.fs.ws.client.pscp;

public interface Config {

	public ServerDetails getServerDetails();

	public ProxyDetails getProxyDetails();

	public LoginHandler getLoginHandler();

	public ConnectionPoolConfig getConnectionPoolConfig();
}
