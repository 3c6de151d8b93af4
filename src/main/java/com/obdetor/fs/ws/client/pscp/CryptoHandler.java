package com.obdetor.fs.ws.client.pscp;

import com.obdetor.fs.ws.client.exception.WSClientException;

/**
 * The caller's private key. With a crypto handler, the server encrypts the data key for the
 * caller's public key, and the client hands it here to decrypt.
 */
public interface CryptoHandler {

	public byte[] decryptWithPrivateKey(byte[] data) throws WSClientException;
}
