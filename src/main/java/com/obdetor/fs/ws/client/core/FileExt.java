/*
 * Describes one supported file extension, read from a "file-ext" XML element, together with the
 * template buffer it loads lazily. parse must run first, because it stores the upper-cased
 * extension, the buffer file name and the protection and HTML-wrap flags. Later, getFileBuffer
 * reads the named buffer file once below the given template folder, pads it to an offset boundary
 * and caches it for every caller. The instance shares that cached array and its unpadded size
 * between threads.
 */
package com.obdetor.fs.ws.client.core;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * This class represents FileExt object parsed from the supported extensions configuration.
 */
public class FileExt {
	
	/**
	 * This stores the file extension.
	 */
	private String extension									= null;
	private String bufferFileName;
	/**
	 * Stays null until the first successful getFileBuffer call, and is never reset after that;
	 * volatile lets the unlocked null check see a fully built array.
	 */
	private volatile byte fileBuffer[]							= null;
	/**
	 * Is -1 until the buffer has been loaded, so getActualSize reports -1 before then.
	 */
	private int actualSize										= -1;
	private boolean basicProtection								= true;
	private boolean advancedProtection							= false;
	private boolean htmlWrap									= false;
	
	//tags
	private static final String EXT_TAG				= "ext";
	private static final String BUFFER_TAG				= "buffer";
	public static final String FILE_EXT_TAG				= "file-ext";
	private static final String BASIC_PROTECTION_TAG		= "basic-protection";
	private static final String ADVANCED_PROTECTION_TAG	= "advanced-protection";
	private static final String HTML_WRAP_TAG				= "html-wrap";
	
	/**
	 * This method is used for parsing the node <code>fileExt</code>
	 * information.
	 * 
	 * @param node
	 * @param xpath
	 * @throws WSClientException
	 */
	public void parse(Node node, XPath xpath) throws WSClientException {
		String methodName = getClass().getName() + " :: parse : ";
		
		WSClientLibrary.logDebug(methodName + " STARTS. ");

		WSClientLibrary.logDebug(methodName + " Validating the FileExt node name ");
		// Rejects any other element with code -600005 before reading anything, which leaves all
		// fields at their defaults.
		if (!FILE_EXT_TAG.equals(node.getNodeName())) {
			WSClientLibrary.logInfo(methodName + " Node is not file ext ");
			throw new WSClientException(-600005);
		}

		this.extension = XmlUtil.getString(EXT_TAG,
				node, xpath, true, null);
		WSClientLibrary.logDebug(methodName + " Parsed Extension is " + this.extension);
		
		// Upper-casing lets callers that upper-case their key match regardless of case, for
		// example "pdf" is stored as "PDF"; a null or blank value is kept as it is.
		this.extension = !WSClientUtil.isNullOrBlank(this.extension) ? this.extension
				.toUpperCase()
				: this.extension;
		WSClientLibrary.logDebug(methodName + " Extension value is " + this.extension);

		this.bufferFileName = XmlUtil.getString(BUFFER_TAG, 
				node, xpath, true, null);
		WSClientLibrary.logDebug(methodName + " Parsed Buffer File Name is " + this.bufferFileName);

		// The protection modes and HTML wrapping are optional: basic protection only by default.
		this.basicProtection = XmlUtil.getBoolean(BASIC_PROTECTION_TAG, node, xpath, false, true);
		this.advancedProtection = XmlUtil.getBoolean(ADVANCED_PROTECTION_TAG, node, xpath, false, false);
		this.htmlWrap = XmlUtil.getBoolean(HTML_WRAP_TAG, node, xpath, false, false);

		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	/**
	 * This method returns the buffer file as <code>byte[]</code>
	 * @param templatePath 
	 * 
	 * @return
	 * @throws WSClientException
	 */
	public byte[] getFileBuffer(String templatePath) throws WSClientException {
		String methodName = getClass().getName() + " :: getFileBuffer : ";

		WSClientLibrary.logDebug(methodName + " STARTS. ");

		// Double-checked locking: only the first caller reads the file, and later calls return the
		// cached array even if they pass a different templatePath.
		if (this.fileBuffer == null) {
			synchronized (this) {
				if (this.fileBuffer == null) {
					InputStream bufferStream = null;

					try {
						WSClientLibrary.logDebug(methodName +" Allocated maximum buffersize. ");
						// A read can fill at most FileMetadata.MAX_OFFSET bytes, so a larger
						// buffer file is cut off at that size.
						byte[] tempBuffer = new byte[FileMetadata.MAX_OFFSET];
						int actualFileSize = -1;

						Arrays.fill(tempBuffer, (byte) 0);

						WSClientLibrary.logDebug(methodName + " Fetching the Directory. ");
						// Looks in the templates folder below templatePath, with the
						// TEMPLATES_PATH-relative name as the last argument.
						bufferStream = WSClientUtil.openResourceStream(templatePath + File.separator + WSClientLibrary.TEMPLATES_PATH, 
								this.bufferFileName, WSClientLibrary.TEMPLATES_PATH + File.separatorChar + this.bufferFileName);

						// Throws INVALID_FILE with the file name when no stream could be opened,
						// so fileBuffer stays null and a later call tries again.
						if (bufferStream == null) {
							WSClientLibrary.logDebug(methodName + " Can not fetch the InputStream ");
							throw new WSClientException(
									WSExceptionConstants.INVALID_FILE,
									new Object[] { this.bufferFileName });
						}
						
						WSClientLibrary.logDebug(methodName + " Reading the file from the given stream to the buffer. ");
						actualFileSize = WSClientUtil.readAvailable(bufferStream,
								tempBuffer);

						WSClientLibrary.logDebug(methodName + " Buffer file read successfully. Replacing the local variable. ");
						
						WSClientLibrary.logDebug(methodName + " Actual Buffer File Size is " + actualFileSize);
						// The padded size is at least the read size, and any bytes past the real
						// content come from the zero-filled temporary buffer.
						int paddedFileSize = FileMetadata
								.roundUpToOffset(actualFileSize);

						WSClientLibrary.logDebug(methodName + " Padded Buffer File Size is " + paddedFileSize);

						// The size is written before the volatile publish, so a reader that sees
						// the buffer also sees this value.
						this.actualSize = actualFileSize;
						// Published only once filled, as the unlocked check above reads it.
						this.fileBuffer = Arrays.copyOf(tempBuffer, paddedFileSize);
					} catch (IOException e) {
						WSClientLibrary.logError(methodName
								+ "IOException occured while reading the buffer file "
								+ e.getMessage(), e);
						// A read failure becomes code -600041 and leaves nothing cached.
						throw new WSClientException(
								-600041,
								new Object[] { this.bufferFileName });
					} finally {
						if (bufferStream != null) {
							try {
								WSClientLibrary.logDebug(methodName + " Closing the input stream ");
								bufferStream.close();
							} catch (IOException e) {
								// A failure while closing the stream is only logged, so an already
								// loaded buffer is still returned.
								WSClientLibrary.logInfo(methodName + " Exception occured while close the input stream. Ignore this and continue the execution. ");
							}
						}
					}
				}
			}
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
		// Every caller gets the same array, so changing its contents changes the buffer for all
		// users.
		return this.fileBuffer;
	}

	public String getExtension() {
		return extension;
	}

	public int getActualSize() {
		return actualSize;
	}

	public boolean isBasicProtectionSupportedExtension() {
		return basicProtection;
	}

	public boolean isAdvancedProtectionSupportedExtension() {
		return advancedProtection;
	}

	public boolean isHtmlWrapSupported() {
		return htmlWrap;
	}
}
