package com.obdetor.fs.ws.client.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Hands out message digests from a named security provider.
 */
public class SecurityProviderManager {

	/** Provider name that selects the JVM's preferred provider for the algorithm. */
	public static final String DEFAULT_PROVIDER = "-1";

	public MessageDigest getMessageDigest(String providerName, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		if (providerName == null || DEFAULT_PROVIDER.equals(providerName)) {
			return MessageDigest.getInstance(algorithm);
		}
		return MessageDigest.getInstance(algorithm, providerName);
	}
}
