package com.obdetor.fs.ws.client.pscp;

/**
 * Limits of the connection pool: its size and the session expiry in seconds that a connection
 * assumes until the server reports its own.
 */
public interface ConnectionPoolConfig {

	public int getDefaultSessionExpiry();

	public int getMaxPoolSize();
}
