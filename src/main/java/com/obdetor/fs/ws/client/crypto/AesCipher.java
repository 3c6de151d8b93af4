package com.obdetor.fs.ws.client.crypto;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the "AES" algorithm in java.
 */
public class AesCipher extends CipherAlgorithm 
{
	/**
	 * Encryption Specific constants
	 */
	private static final String ALGORITHM 				= "AES";

	
	/**
	 * This is used to close a stream safely after the required operation is performed
	 * @param in input stream to be closed
	 */
	private static void closeQuietly (InputStream in)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException ignore)
		{
			// ignore exception
		}
	}

	
	/**
	 * This is used to close a stream safely after the required operation is performed
	 * @param out output stream to be closed
	 */
	private static void closeQuietly (OutputStream out)
	{
		try
		{
			if (out != null)
			{
				out.close();
			}
		}
		catch (IOException ignore)
		{
			// ignore exception
		}
	}

	
	/**
	 * Decrypts the bytes using the AES algorithm.
	 */
	@Override
	public void decrypt (byte[] encryptedBytes, byte[] decryptedBytes, long size, byte[] keyBytes, int keyBytesSize, int paddingSize) throws WSClientException
	{
		byte[] tempBuffer = new byte[ encryptedBytes.length + paddingSize];
		System.arraycopy(encryptedBytes, 0, tempBuffer, 0, encryptedBytes.length);
		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, 0, keyBytesSize, ALGORITHM);
		
		CipherOutputStream cipherOut = null;
		
		try
		{
			//Creating a Cipher object
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			
			//Initializing a Cipher object
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			
			cipherOut = new CipherOutputStream(outputStream, cipher);
			
			//Writing data to the stream
			cipherOut.write(tempBuffer);
			
			System.arraycopy(outputStream.toByteArray(), 0, decryptedBytes, 0, decryptedBytes.length);
		}
		catch(Exception e)
		{
			throw new WSClientException(-600029);
		}
		finally
		{
			//Closing the streams
			closeQuietly(cipherOut);
		}
	}
	
	
	/**
	 * Encrypts the bytes using the AES algorithm.
	 */
	@Override
	public void encrypt (byte[] orgfileBytes, byte[] encryptedFileBytes, long size, byte[] keyBytes, int keyBytesSize, int paddingSize) throws WSClientException
	{
		SecretKeySpec secretKey = new SecretKeySpec(keyBytes, 0, keyBytesSize, ALGORITHM);
		
		//Creating streams
		ByteArrayInputStream		byteArrayInputStream	= null;
		CipherInputStream			cipherInputStream 		= null;
		ByteArrayOutputStream		outputStream 			= null;
		int next;
		
		try
		{
			//Creating the Cipher object
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			
			//Initializing the Cipher object
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			
			//Creating input stream
			byteArrayInputStream = new ByteArrayInputStream(orgfileBytes);
			
			//Wrapping the byte array input stream to cipher input stream
			cipherInputStream = new CipherInputStream(byteArrayInputStream, cipher);
			
			//Creating output stream
			outputStream = new ByteArrayOutputStream();
			
			//Reading the data from original file		
			while ((next = cipherInputStream.read()) >= 0)
			{
				//Writing the encrypted data into the output buffer.
				outputStream.write(next);
			}
			System.arraycopy(outputStream.toByteArray(), 0, encryptedFileBytes, 0, encryptedFileBytes.length);
		}
		catch(Exception e)
		{
			WSClientLibrary.logError(" Exception Message is " + e.getMessage(), e);
			throw new WSClientException(-600028);
		}
		finally
		{
			//Closing the streams
			closeQuietly(byteArrayInputStream);
			closeQuietly(cipherInputStream);
			closeQuietly(outputStream);
		}
	}
}
