package com.obdetor.fs.ws.client.crypto;

import com.obdetor.fs.ws.client.exception.WSClientException;

public abstract class CipherAlgorithm
{
	public static final int AES_MODE 				= 2;    /** AES algorithm */
	
	/**
	 * @param mode the identifier of the cipher algorithm.
	 * @return an object for encrypting and decrypting with the specified cipher algorithm.
	 * @throws WSClientException if unknown cipher algorithm is specified.
	 */
	public static CipherAlgorithm create(final int mode) throws WSClientException
	{
		switch(mode) 
		{
			case  AES_MODE:
				return new AesCipher();
				
			default:
				throw new WSClientException(-600015, new Object[]{ mode }); 
		}
	}

	/**
	 * Encrypts the provided file bytes into the given output buffer.
	 * @throws WSClientException if an exception is occurred in encryption operation.
	 */
	public abstract void encrypt (byte[] orgfileBytes, byte[] encryptedFileBytes, long size, byte[] keyBytes, int keyBytesSize, int paddingSize) throws WSClientException;

	/**
	 * Decrypts the provided bytes into the given output buffer.
	 * @throws WSClientException if an exception is occurred in decryption operation.
	 */
	public abstract void decrypt (byte[] encryptedBytes, byte[] decryptedBytes, long size, byte[] keyBytes, int keyBytesSize, int paddingSize) throws WSClientException;
}
