/*
 * Static helpers for the web-service client: little-endian int packing, SHA-1 digests and hex
 * conversion, block padding and its removal, file opening, locking and reading, property and
 * resource loading, and session-cookie parsing. The methods keep no state of their own. They log
 * through WSClientLibrary and turn checked failures into WSClientException with numeric codes.
 * Several build on each other: sha1Hex chains sha1Range, bytesToHex and toUtf8Bytes, the padding
 * methods share computePadding and toUnsigned, and getSessionCookie passes the Set-Cookie header
 * to parseSessionId.
 */
package com.obdetor.fs.ws.client.util;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

public class WSClientUtil {

	/**
	 * Reads four bytes at offset as a little-endian int, the inverse of intToBytes; a null array
	 * or fewer than four bytes from offset gives error -600047.
	 */
	public static final int makeIntFromBytes(byte[] bytes, int offset)
			throws WSClientException {
		String methodName = "WSClientUtil :: makeIntFromByte4 : ";
		WSClientLibrary.logDebug(methodName + " STARTS ");
		/*
		 * get the next four from the byte array and pack them into the int
		 */
		if (bytes == null || bytes.length < (offset + 4)) {
			throw new WSClientException(-600047);
		}
		WSClientLibrary.logDebug(methodName + " ENDS ");
		// The top byte needs no mask because its sign-extended bits are shifted out; the others
		// are masked so that negative bytes do not set higher bits. For example,
		// {0x01,0x00,0x00,0x00} at offset 0 gives 1.
		return (bytes[(offset + 3)] << 24 | (0xFF & bytes[(offset + 2)]) << 16
				| (0xFF & bytes[(offset + 1)]) << 8 | (0xFF & bytes[offset]));

	}

	/**
	 * Writes the least significant byte first, so 1 becomes {1,0,0,0}, the order makeIntFromBytes
	 * reads back.
	 */
	public static final byte[] intToBytes(int number){
		 return new byte[] { 
	                (byte) number, 
	                (byte) (number >> 8), 
	                (byte) (number >> 16),
	                (byte) (number >> 24) 
	                 };

	}

    /**
     * Cookie name that parseSessionId looks for at the start of each Set-Cookie token.
     */
    public static final String sessionCookieName = "JSESSIONID";
    /**
     * RandomAccessFile mode that opens for reading and writing, with content and metadata written
     * to the device synchronously.
     */
    public static final String readWriteSyncMode = "rws";
    private static final int retryLimit = 11;
	public static boolean hasLengthAtLeast(RandomAccessFile file, long minLength)
			throws IOException {
		if (file.length() >= minLength) {
			return true;
		} else {
			return false;
		}
	}



	public static boolean isAtLeast(long numberToCompare, long minValue) {
		if (numberToCompare >= minValue) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null or whitespace-only path, so callers must check before using the
	 * File.
	 */
	public static File fileFromPath(String contentFilename) {
		if (isNullOrBlank(contentFilename))
			return null;
		return new File(contentFilename);
	}

	/**
	 * Whitespace-only strings count as blank because the value is trimmed before comparison.
	 */
	public static boolean isNullOrBlank(String s) {
  	    if (s == null || s.trim().equals(""))
		  return true;
	    return false;
	}

    /**
     * Returns a stream for installDirectory/stdPropFileName when that file exists, otherwise the
     * classpath resource stdPropFileRelName. Backslashes are turned into slashes and the name is
     * rooted at "/". Returns null if neither is found. The caller owns the stream and must close
     * it.
     */
    public static InputStream openResourceStream(String installDirectory,
			String stdPropFileName, String stdPropFileRelName)
			throws WSClientException {
		String methodName = "WSClientUtil :: getInputStream : ";
		InputStream inputStream = null;
		WSClientLibrary.logDebug(methodName + " STARTS ");
		WSClientLibrary.logDebug(methodName + " Reading the file from the install directory ");
		File propertyFileInCurrentFolder = fileFromPath(installDirectory
				+ File.separator + stdPropFileName);
		WSClientLibrary.logDebug(methodName + " Reading the file from " + installDirectory + File.separator 
				+ stdPropFileName);		
		if (propertyFileInCurrentFolder != null
				&& propertyFileInCurrentFolder.exists()) {
			// Read the file from the given directory
			try {
				WSClientLibrary.logDebug(methodName + " File is found on the given path ");
			    inputStream = new FileInputStream(propertyFileInCurrentFolder);
			} catch (FileNotFoundException e) {
				//ignore
			}
		}
		WSClientLibrary.logDebug(methodName + " Reading the file from the resource bundle " + stdPropFileRelName);
		if (inputStream == null) {
			// Fall back to the classpath resource
		    inputStream = WSClientLibrary.class.getResourceAsStream("/" + stdPropFileRelName.replace("\\", "/"));
		}
		return inputStream;
	}

    /**
     * Appends ".properties" to filename. Returns null for a blank name or a missing file. Read
     * errors propagate, and the stream is closed by try-with-resources.
     */
    public static Properties loadProperties(String filename) throws IOException {
		if (isNullOrBlank(filename)) return null;
		Properties prop = null;
		File propFile = new File(filename+".properties");
		if (propFile.exists()) {
			prop = new Properties();
			try (FileInputStream in = new FileInputStream(propFile)) {
				prop.load(in);
			}
		}
		return prop;
	}

    /**
     * A null array fails with NullPointerException at bytes.length before any digest is made.
     */
    public static byte[] sha1(byte[] bytes) throws WSClientException
    {
        return sha1Range(bytes, 0, bytes.length);
    }

    /**
     * Hashes length bytes starting at start. Any failure, including an unknown algorithm or a
     * range that does not fit the array, is logged and rethrown as error -600016.
     */
    public static byte[] sha1Range(byte[] bytes, int start, int length) throws WSClientException
    {
        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            digest.update(bytes, start, length);
            return digest.digest();
        }
        catch(Exception exception)
        {
        	WSClientLibrary.logError(" Exception Message is " + exception.getMessage(), exception);
            throw new WSClientException(-600016);
        }
    }

    /**
     * Gives two lowercase hex digits per byte. Adding 0x100 forces a leading 1 that substring(1)
     * drops: 0x0A becomes "10a" and then "0a".
     */
    public static String bytesToHexCompact(byte[] bytes)
    {
        String s = "";
        for(int i = 0; i < bytes.length; i++)
        	s += Integer.toString((bytes[i]&0xff) + 0x100, 16).substring(1);
        return s;
    }
   

    /**
     * Same output as bytesToHexCompact, built in a StringBuffer instead of by repeated string
     * concatenation.
     */
    public static String bytesToHex(byte[] bytes)
    {
        int hexLength = 0;
        
        StringBuffer buf = new StringBuffer("");
            String hexValue;
            for(int j = 0; j < bytes.length; j++)
            {
            	 // toHexString sign-extends negative bytes, so -6 gives "fffffffa" and only the
            	 // last two characters, "fa", are kept. A value of 10 gives "a", which is padded
            	 // to "0a".
            	 hexValue = Integer.toHexString(bytes[j]);
            	 hexLength = hexValue.length();
            	 if (hexLength == 1) {
            		 buf.append("0"+(hexValue.charAt(hexLength-1)));
            	 }
            	 else {
            		 buf.append(""+(hexValue.charAt(hexLength-2))+""+(hexValue.charAt(hexLength-1)));
            	 }
            } 
            return buf.toString();  
        
    }

    /**
     * Expects an even-length string of hex digit pairs, so "0aff" gives {10, -1}. An odd length
     * fails at charAt(j+1), and a non-hex character throws NumberFormatException.
     */
    public static byte[] hexToBytes(String s)
    {
        byte[] bytes = new byte[s.length() / 2];
        int i = 0;
		for(int j = 0; j < s.length(); j += 2)
        {
			StringBuffer strBuff = new StringBuffer();
            strBuff.append(s.charAt(j));
            strBuff.append(s.charAt(j+1));
			bytes[i] = (byte) Integer.parseInt(strBuff.toString(),16);
            i++;
        }
        return bytes;
    }

    /**
     * The mode is passed straight to RandomAccessFile, for example readWriteSyncMode. A file that
     * cannot be opened is reported as OPEN_EXCLUSIVE_FAIL.
     */
    public static RandomAccessFile openRandomAccessFile(File fileToOpen,
			String mode) throws WSClientException {
		try {
			return new RandomAccessFile(fileToOpen, mode);
		} catch (FileNotFoundException e) {
			throw new WSClientException(WSExceptionConstants.OPEN_EXCLUSIVE_FAIL);
		}
	}

    /**
     * Blocks until an exclusive lock on the whole file is held. The caller must release the
     * returned lock, and any failure becomes OPEN_EXCLUSIVE_FAIL with the cause attached.
     */
    public static FileLock lockFile(RandomAccessFile file)
			throws WSClientException {
		try {
			FileChannel channel = file.getChannel();
			return channel.lock();
		} catch (Exception e) {
			WSClientLibrary.logError("Exclusive Locking failed due to"+e.getMessage(), e);
			throw new WSClientException(WSExceptionConstants.OPEN_EXCLUSIVE_FAIL, new Object[0], e);
		
		}
	}

	/**
	 * <p>
	 * <i> Extract the extension from the input file path and returns the extension <i>
	 * </p>
	 *
	 * @param filePath
	 * @return extractedExtension
	 */
    public static String getFileExtension(String filePath) {
        //handle null or blank case
        if(isNullOrBlank(filePath)) {
            //intentionally return blank instead of null to avoid NullPointerException in the calling method
            return "";
        }
        //get to the final . in string
        int dotIndex = filePath.lastIndexOf(".");

        //handle no dot found case
        if(dotIndex < 0) {
            //intentionally return blank instead of null to avoid NullPointerException in the calling method
            return "";
        }
        
        //extract substring and return
        return filePath.substring(dotIndex + 1);
    }

	/**
	 * <p>
	 * <i> Creates a temp file in the given directory <i>
	 * </p>
	 *
	 * @param tempDir
	 * @return tempFile
	 * @throws WSClientException
	 */
    public static File createTempFileIn(String tempDir) throws WSClientException {

        // Returns null for a blank directory. Otherwise the directory must already exist, or
        // createTempFile fails with IOException.
        final String methodName  = " WSClientUtil :: getTempFile :"; 

        WSClientLibrary.logDebug(methodName + "STARTS");

        if (isNullOrBlank(tempDir)) {
            return null;
        }
        
        File tempLocationFile = new File(tempDir);
        
        String tempFilePrefix = "fsdc";
        File tempFile = null;
        try {
            // With a null suffix, File.createTempFile names the file fsdc<random>.tmp. A
            // SecurityException maps to -600025 and an IOException to -600044.
            tempFile = File.createTempFile(tempFilePrefix, null, tempLocationFile);
        } catch(SecurityException e) {
            WSClientLibrary.logError(methodName + "Error Occured while creating the temp file " + e.getMessage(), e);
        	throw new WSClientException(-600025, new Object[0], e);
		} catch (IOException e) {
			WSClientLibrary.logError(methodName + "Error Occured while creating the temp file " + e.getMessage(), e);
			throw new WSClientException(-600044, new Object[0], e);
		}
        return tempFile;
    }

    /**
     * Bytes needed to fill len up to a multiple of blockSize: 13 and 8 give 3, 16 and 8 give 0.
     */
    public static int computePadding(int len, int blockSize) {
        // A blockSize of zero throws ArithmeticException from the modulo.
        return (len % blockSize == 0) ? 0 : blockSize - (len % blockSize);
    }

    /**
     * Pads the data in buf[0..len) up to a multiple of blockSize: the padding bytes after it hold
     * the padding count, or zero when zeroFill is set. buf must have room for them. Returns the
     * padding count; aligned data gets none.
     */
    public static int computePaddingTail(byte[] buf, int len, int blockSize, boolean zeroFill) {
        int padding = computePadding(len, blockSize);
        // When len is already aligned, padding is 0 and the fill range is empty, so buf is left
        // untouched.
        Arrays.fill(buf, len, len + padding, zeroFill ? 0 : (byte) padding);
        return padding;
    }

    // Allocates an array rounded up to a multiple of blockSize; unless zero-filled,
    // the tail is filled with the padding count as the byte value.
    public static byte[] newPaddedArray(int sizeOfArray, int blockSize, boolean zeroFill) {
        // For example, 13 bytes with blockSize 8 give a 16-byte array, and 16 bytes stay at 16.
        final int paddingRequired = computePadding(sizeOfArray, blockSize);
        final int paddedSize = sizeOfArray + paddingRequired;
        byte[] paddedArray = new byte[paddedSize];
        // An empty request returns a zero-length array without filling anything.
        if (paddedSize == 0) {
            return paddedArray;
        }
        if (zeroFill) {
            Arrays.fill(paddedArray, (byte) 0);
        } else {
            Arrays.fill(paddedArray, paddedSize - (paddingRequired + 1), paddedSize,
                    (byte) (paddingRequired));
        }
        return paddedArray;
    }

    /**
     * Maps a byte to 0..255. For a negative byte the sign-extended int is masked into 0x80 plus
     * its low seven bits, so -3 (0xFD) gives 0x80 + 0x7D = 253.
     */
    public static int toUnsigned(byte value) {
        int unsignedValue = value;
        if (value < 0) {
            unsignedValue = (0x80 & value) + (0x7f & value);
        }
        return unsignedValue;
    }

    // Returns the length without trailing padding, or the full length if the padding is not valid.
    public static int unpaddedLength(byte[] paddedArray, int blockSize) {
        if (paddedArray.length == 0) {
            return paddedArray.length;
        }
        // The last byte gives the padding count. Only counts from 1 to blockSize-1 are accepted,
        // the same range computePadding produces.
        int padding = toUnsigned(paddedArray[paddedArray.length - 1]);
        if (padding >= blockSize) {
            return paddedArray.length;
        }
        if (padding <= 0) {
            return paddedArray.length;
        }
        int paddingStart = paddedArray.length - padding;
        for (int i = paddingStart; i < paddedArray.length; i++) {
            if (toUnsigned(paddedArray[i]) != padding) {
                return paddedArray.length;
            }
        }
        // For ...,x,3,3,3 in 16 bytes, this returns 13, whatever x is.
        return paddingStart;
    }

    /**
     * Compares absolute paths as strings only. Relative paths resolve against the working
     * directory, and paths with ".." or links are not normalized, so two names for the same file
     * can compare unequal.
     */
    public static boolean isSamePath(String inputFilePath, String outputFilePath) {
	    	  
	    	   if(isNullOrBlank(inputFilePath) || isNullOrBlank(outputFilePath))
	    	   {
	    		   
	    		 return false;
	    		   
	    	   }
	           File inputFile = new File(inputFilePath);
	           File outputFile = new File(outputFilePath);
	           if(!inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
	               
	        	   return false;
	                
	                
	            }
	    		 return true;      
	           
    }

	/**
	 * Returns null for null or whitespace-only input, so "  " yields null rather than its bytes.
	 */
	public static byte[] toUtf8Bytes(String string) {
		if (isNullOrBlank(string))
			return null;
		byte[] byteArray = null;
		try {
			byteArray = string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException neverCaught) {
			// UTF-8 is always supported
		}
		return byteArray;
	}


    /**
     * end is exclusive. The 20-byte digest becomes 40 hex characters, their UTF-8 bytes are
     * hex-encoded again, and the result is an 80-character string.
     */
    public static String sha1Hex(byte[] bytes, int start, int end) throws WSClientException {
        return bytesToHex(toUtf8Bytes(bytesToHex(sha1Range(bytes, start, end - start))
                                                                    .toLowerCase()));
    }
    
    /**
     * Reads only what available() reports, so it can return fewer bytes than headerBuf holds even
     * when more data will come later. It stops once the buffer is full.
     */
    public static int readAvailable(InputStream fis, byte[] headerBuf)
    throws IOException {
   // ASSERT:  -1 is never returned
   int sum = 0;
   while (fis.available() > 0) {
       sum += fis.read(headerBuf, sum, headerBuf.length - sum);
       if (sum == headerBuf.length) {
           break; // made the buffer full, but there may be more available
       }
   }
   return(sum);
}

	/**
	 * Loops because a single read may return fewer bytes than asked. At end of file it returns the
	 * count so far, which can be less than readBuf.length.
	 */
	public static int readFully(RandomAccessFile raf, byte[] readBuf)
			throws IOException {
		int bufLen = readBuf.length;
		int sum = 0;
		while (sum < bufLen) {
			int read = raf.read(readBuf, sum, bufLen - sum);
			if (read == -1) {
				return(sum);
			} else {
				sum += read;
			}
		}
		return(sum);
	}

	/**
	 * A PSCPException is returned as it is; any other exception is wrapped with code -600075 and
	 * kept as the cause.
	 */
	public static PSCPException toPscpException(Exception e) {
		if (e instanceof PSCPException) {
			return (PSCPException) e;
		}
		return new PSCPException(-600075, new Object[0], e);
	}

	/**
	 * A null connection gives null. Otherwise the value comes from the connection's set-cookie
	 * header.
	 */
	public static String getSessionCookie(HttpsURLConnection conn){
	      if(conn==null)
	      {
	         return null;
	      }
	   return parseSessionId(conn.getHeaderField("set-cookie"));
	}

    /**
     * A null header gives "", while a header with no matching token gives null. For
     * "JSESSIONID=abc; Path=/" the first token matches and "abc" is returned.
     */
    public static String parseSessionId(String headerField) {
        if (headerField == null)
        {
            return ("");
        }
        
        StringTokenizer strtok = new StringTokenizer(headerField, ";");
        String tokenStr = null;
        
        while (strtok.hasMoreTokens())
        {
            tokenStr = strtok.nextToken();
            
            if (tokenStr.startsWith(sessionCookieName))
            {
                // Drops the name and the "=" that follows it, keeping only the session value.
                return (tokenStr.substring((sessionCookieName + "=").length()));
            }
        }
        
        return null;
    }
}
