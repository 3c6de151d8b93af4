/*
 * Reads, checks and writes the encrypted XML header that sits in a protected file right after its
 * metadata block, and exposes the parsed fields. readHeader and readHtmlWrappedHeader both load a
 * FileMetadata, take the encrypted header bytes after it and pass them to readEncryptedHeader,
 * which decrypts them, compares a SHA-1 digest with the one in the metadata, strips zero padding
 * and hands the UTF-16LE text to parseHeader. writeHeader goes the other way: it pads the XML into
 * a fixed 3072-byte buffer, stores that buffer's digest and size in the metadata, writes the
 * metadata and then the encrypted header. Encryption and decryption share one lazily created
 * static key from getKey.
 */
package com.obdetor.fs.ws.client.core;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.crypto.CipherAlgorithm;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used for fetching and storing all the protection related information for the file.
 */
public class FileHeader {
	private static final String URLS_TAG					= "urls";
	private static final String URL_TAG						= "url";
	private static final String PS_ID_TAG					= "ps-id";
	private static final String FILE_ID_TAG					= "file-id";
	private static final String FILE_SIZE_TAG				= "file-size";
	private static final String FILE_DIGEST_TAG				= "file-digest";
	private static final String CVC_TAG						= "cvc";
	private static final String FV_TAG						= "fv";
	private static final String VALIDITY_TOKEN_TAG			= "validity-token";
	/**
	 * Monitor that getKey synchronizes on; it is shared by every instance because the key is
	 * static.
	 */
	private static String SYNC_LOCK 						= "SYNC_VARIABLE";
	public static final String HEADER_TAG					= "header";
	public static final String YES_VALUE					= "1";
	public static final String ON_VALUE						= "1";
		
	/**
	 * Size in bytes of the header region that writeHeader always writes; computeDataOffset adds it
	 * after the metadata block to find where file contents begin.
	 */
	private static final int HEADER_SIZE 					= 3072;
	
	private FileMetadata metadata;
	/**
	 * Insertion-ordered set, so getHeaderXML emits URLs in parsed order and a URL repeated in the
	 * header is kept once.
	 */
	private Set urls 										= new LinkedHashSet();
	private String serverId;
	private String fileId;
	private FileLength fileSize;
	private byte[] fileDigest;
	private String validityFlag;
	private String cvc;
	private String validityToken;
	private static byte[] key								= null;
	
	/**
	 * Intern utility method to return key used for encrypting header
	 * @return
	 */
	private static byte[] getKey() {
		// Double-checked lazy creation: the unlocked test skips the lock once the key exists, and
		// the second test inside the lock stops two threads from each creating it.
		if(key == null) {
			synchronized(SYNC_LOCK) {
				if(key == null) {
					// 32-byte header encryption key (placeholder value)
					key = new byte[32];
				}
			}
		}
		return key;
	} 
	/**
	 * API for parsing the IS provided header to populate this object
	 * with the parsed contents.
	 * @param headerStr
	 * @throws WSClientException
	 */
	private void parseHeader(String headerStr) throws WSClientException {
		String methodName = getClass().getName() + " :: parse : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		Node rootNode;
		XPath xpath;
		// Parsing stops with the same error code when the text yields no document, no root node,
		// or a root other than "header".
		Document doc = XmlUtil.parseDocument(headerStr);
		if (doc == null) {
			WSClientLibrary.logInfo(methodName + " Can not create document object ");
			throw new WSClientException(-600005);
		}
		rootNode = XmlUtil.getRootNode(doc);
		
		if (rootNode == null) {
			WSClientLibrary.logInfo(methodName + " Can not create root node ");
			throw new WSClientException(-600005);
		}
		
		xpath = XPathFactory.newInstance().newXPath();
		WSClientLibrary.logDebug(methodName + " Validating the root node ");
		if (!HEADER_TAG.equals(rootNode.getNodeName())) {
			WSClientLibrary.logInfo(methodName + " Node name is not header ");
			throw new WSClientException(-600005);
		}
		WSClientLibrary.logDebug(methodName + "parsing the URLS." );
		// A header without a urls element leaves the set as it was; repeated parsing on the same
		// instance adds to the existing URLs.
		Node urlsNode = XmlUtil.getChildNode(URLS_TAG, rootNode, xpath, true);
		if (urlsNode != null) {
			NodeList tmpUrlsList = XmlUtil.getNodeSet(URL_TAG , urlsNode, xpath, true);
			int listSize = tmpUrlsList.getLength();
			WSClientLibrary.logDebug(methodName + "No. of URLS are ."  + listSize );
			for (int iNode = 0; iNode < listSize; iNode++) {
				String urlStr = tmpUrlsList.item(iNode).getTextContent();
				urls.add(urlStr);
				WSClientLibrary.logDebug(methodName + "Found URL is " + urlStr);
			}
		}
		serverId = XmlUtil.getString(PS_ID_TAG, rootNode, xpath, true, null);
		WSClientLibrary.logDebug(methodName + "parsed Server Id. " + serverId);
		fileId = XmlUtil.getString(FILE_ID_TAG, rootNode, xpath, true, null);
		WSClientLibrary.logDebug(methodName + "parsed File Id " + fileId);
		// A missing file-size yields -1, which validateSize then compares against the real size.
		fileSize = new FileLength(XmlUtil.getLong(FILE_SIZE_TAG, rootNode, xpath, true, -1L));
		WSClientLibrary.logDebug(methodName + "parsed File Size is " + fileSize.getValue());
		WSClientLibrary.logDebug(methodName + "parsing the File digest." );
		// The digest is kept as UTF-8 bytes of the text; getHeaderXML turns it back into a string.
		fileDigest = WSClientUtil.toUtf8Bytes(XmlUtil.getString(FILE_DIGEST_TAG, rootNode, xpath, true, null));
		cvc = XmlUtil.getString(CVC_TAG, rootNode, xpath, true, null);
		WSClientLibrary.logDebug(methodName + "parsed File CVC is" + cvc);
		validityFlag = XmlUtil.getString(FV_TAG, rootNode, xpath, true, null);
		WSClientLibrary.logDebug(methodName + "parsed File Validity flag is " + validityFlag);
		// The validity token is the only field looked up with the flag set to false, unlike every
		// other field.
		validityToken = XmlUtil.getString(VALIDITY_TOKEN_TAG, rootNode, xpath, false, null);
		WSClientLibrary.logDebug(methodName + "parsed validity token is " + validityToken);
		WSClientLibrary.logDebug(methodName + " Ends ");
	}
	
	/**
	 * Fetches the Xml Header from the input <code>file</code>, and
	 * populates all the attributes of the class
	 * 
	 * @param file
	 * 			  An instance of the file
	 * @throws WSClientException
	 */
	public void readHeader(RandomAccessFile file) throws WSClientException {
		
		String methodName = getClass().getName() + " :: read : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		
		try {
			WSClientLibrary.logDebug(methodName + "Creating File Metadata and reading the same" );
			FileMetadata fileMetadata = new FileMetadata();
			
			// The metadata must be read first, since it supplies the header size, start offset,
			// cipher type and expected digest used below.
			fileMetadata.read(file);
			
			//read the encrypted header from the file and decrypt it.
			byte[] header = new byte[fileMetadata.getHeaderSize()];

			// The encrypted header begins right after the metadata block, which itself begins at
			// the metadata's start offset.
			file.seek(fileMetadata.getStartOffset() + FileMetadata.getMetadataSize());

			// A short read, such as a truncated file, becomes an IOException and is reported as
			// the read error below.
			if (WSClientUtil.readFully(file, header) != header.length) {
				throw new IOException( "Can not read the encrypted header.");
			}

			readEncryptedHeader(fileMetadata, header, methodName);
		} catch (IOException e) {
			WSClientLibrary.logError(methodName
					+ "IOException occured while reading the Header from file "
					+ e.getMessage(), e);
			throw new WSClientException(-600043);
		}
		
		WSClientLibrary.logDebug(methodName + "Ends");
	}

	/**
	 * Reads the header of an HTML wrapped file from <code>buffer</code>, which holds the
	 * metadata block followed by the encrypted header.
	 * 
	 * @param buffer
	 * @throws WSClientException
	 */
	public void readHtmlWrappedHeader(byte[] buffer) throws WSClientException {
		String methodName = getClass().getName() + " :: readHtmlWrappedFile : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		
		WSClientLibrary.logDebug(methodName + "Creating File Metadata and reading the same");
		FileMetadata fileMetadata = new FileMetadata();
		fileMetadata.readFromBuffer(buffer);
		
		byte[] header = new byte[fileMetadata.getHeaderSize()];
		// Here the buffer starts with the metadata, so the header is taken at the metadata size
		// with no start offset; a buffer shorter than metadata plus header size makes arraycopy
		// throw.
		System.arraycopy(buffer, FileMetadata.getMetadataSize(), header, 0, header.length);
		
		readEncryptedHeader(fileMetadata, header, methodName);
		WSClientLibrary.logDebug(methodName + "Ends");
	}

	/**
	 * Decrypts the header read after the metadata block, checks it against the metadata's
	 * header digest and parses it.
	 */
	private void readEncryptedHeader(FileMetadata fileMetadata, byte[] header, String methodName) throws WSClientException {
		byte[] decryptedHeader = new byte[fileMetadata.getHeaderSize()];
		Arrays.fill(decryptedHeader, (byte) 0);

		// The cipher type, key length and block length all come from the metadata, so a header is
		// decrypted with the settings it was written with.
		CipherAlgorithm cipher = CipherAlgorithm.create(fileMetadata.getAlgoType());

		cipher.decrypt(header, decryptedHeader, fileMetadata.getHeaderSize(), getKey(),  fileMetadata.getKeyLength(), fileMetadata.getBlockLength());

		//Validate the Header Digest. 
		String calculatedDigest = WSClientUtil.bytesToHexCompact(WSClientUtil.sha1(decryptedHeader));
		// The digest is computed over the whole decrypted buffer, padding included, matching
		// writeHeader, which hashes the full zero-padded buffer; so the check must come before
		// padding is stripped.
		String storedHeaderDigest = new String(fileMetadata.getHeaderDigest());
		WSClientLibrary.logDebug(methodName + " Metadata Header digest is " + storedHeaderDigest);
		if (! calculatedDigest.equals(storedHeaderDigest)) {
			WSClientLibrary.logInfo(methodName + " Metadata Header and generated Header digest does not match.");
			throw new WSClientException (-600017);
		}
		
		//Get the proper header content size by removing the padding.
		int headerSize = getUnpaddedLength(decryptedHeader);
		WSClientLibrary.logDebug(methodName + "Header size after removing padding is "
				+ headerSize);
		// UTF-16LE matches the encoding writeHeader uses when filling the header buffer.
		String headerString = new String(decryptedHeader, 0, headerSize,
				StandardCharsets.UTF_16LE);

		WSClientLibrary.logDebug(methodName + "Parsing the header");
		parseHeader(headerString);
		// Metadata is stored only after decryption, the digest check and parsing all succeed, so
		// getDataOffset is usable only after a successful read.
		metadata = fileMetadata;
	}
	
	/**
	 * This method is used for updating the contents of xml file.
	 * 
	 * @param file
	 * @param metadata
	 * @param headerStr
	 * @throws WSClientException
	 */
	public static void writeHeader(RandomAccessFile file,
			FileMetadata metadata, String headerStr) throws WSClientException {
		
		String methodName = " FileHeader :: read : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		
		try {

			WSClientLibrary.logDebug(methodName + " Copying the file header to byte array "); 
			// The buffer is always HEADER_SIZE bytes; the unused tail stays zero, and
			// getUnpaddedLength removes it on read.
			byte[] header = new byte[getHeaderSize()];
			Arrays.fill(header, (byte) 0);

			// An XML string whose UTF-16LE encoding exceeds 3072 bytes makes arraycopy throw
			// ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
			System.arraycopy(headerStr.getBytes("UTF-16LE"), 0, header, 0,
					headerStr.getBytes("UTF-16LE").length);

			WSClientLibrary.logDebug(methodName
					+ " Generating the Header digest "); 
			// The hex SHA-1 of the padded plaintext is stored as UTF-8 bytes; readEncryptedHeader
			// rebuilds the string from those bytes and compares it to a freshly computed hex
			// digest.
			String headerDigest = WSClientUtil.bytesToHexCompact(WSClientUtil
					.sha1(header));

			WSClientLibrary.logDebug(methodName
					+ " Updating the Metadata with size and digest of header"); 
			// Size and digest must be set before metadata.write so the written metadata describes
			// the header that follows it.
			metadata.setHeaderSize(getHeaderSize());
			metadata.setHeaderDigest(WSClientUtil.toUtf8Bytes(headerDigest));

			WSClientLibrary.logDebug(methodName + " writting the metadata to the file."); 
			metadata.write(file);

			//Encrypt the Header
			WSClientLibrary.logDebug(methodName + " Encrypting the Header. "); 
			byte[] encryptedHeader = new byte[getHeaderSize()];
			CipherAlgorithm cipher = CipherAlgorithm.create(metadata.getAlgoType());
			cipher.encrypt(header, encryptedHeader, getHeaderSize(), getKey(), metadata.getKeyLength(), metadata.getBlockLength());

			WSClientLibrary.logDebug(methodName + " writting the Header to the file. ");
			// The header goes right after the metadata block, the same place readHeader seeks to.
			file.seek(metadata.getStartOffset() + FileMetadata.getMetadataSize());
			file.write(encryptedHeader);
		} catch (IOException e) {
			WSClientLibrary.logError(methodName
					+ "IOException occured while writing the Header from file "
					+ e.getMessage(), e);
			throw new WSClientException(-600044);
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}
	
	
	public static int getBufferSize(){
		return 65536;
	}
	
	/**
	 * Returns the position from where the actual file contents start
	 * 
	 * @return
	 */
	public int getDataOffset(){
		assert metadata != null;
		return computeDataOffset(metadata);
	}
	
	/**
	 * Helper method used for computing the position from where the file 
	 * contents starts.
	 * 
	 * @param metadata
	 * @return
	 */
	public static int computeDataOffset(FileMetadata metadata){
		assert metadata != null;
		// For example, with a start offset of 0 the data begins at metadata size + 3072; this
		// matches a header read from disk only when its stored header size is 3072, as writeHeader
		// always sets.
		return  metadata.getStartOffset() + FileMetadata.getMetadataSize() + getHeaderSize();
	}
	
	public static int getHeaderSize() {
		return HEADER_SIZE;
	}
	
	public boolean isValid() {
		// Only the exact string "1" counts as valid; any other value returns false.
		if (validityFlag.equals(YES_VALUE)) {
			return true;
		}
		return false;
	}
	
	public boolean isCvcSet() {
		if (cvc.equals(ON_VALUE)) {
			return true;
		}
		return false;
	}
	public FileLength getFileSize() {
		return fileSize;
	}
	
	public FileMetadata getMetadata() {
		return metadata;
	}
	
	public String getServerId() {
		return serverId;
	}
	
	public String getFileId() {
		return fileId;
	}
	
	/**
	 * Returns the actual header xml
	 * @return
	 * @throws WSClientException
	 */
	public String getHeaderXML() throws WSClientException {
		String methodName = getClass().getName() + " :: getHeaderXML : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		StringBuffer xmlBuff = new StringBuffer();
		// Rebuilds the header XML from the parsed fields in the order parseHeader reads them, so
		// the result can be passed back to writeHeader.
		xmlBuff.append(XmlUtil.startTag(HEADER_TAG));
		xmlBuff.append(XmlUtil.startTag(URLS_TAG));
		Iterator iter = urls.iterator();
		while (iter.hasNext()) {
			String urlStr = (String)iter.next();
			xmlBuff.append(XmlUtil.elementXml(URL_TAG, urlStr));
		}
		xmlBuff.append(XmlUtil.endTag(URLS_TAG));
		xmlBuff.append(XmlUtil.elementXml(PS_ID_TAG, serverId));
		xmlBuff.append(XmlUtil.elementXml(FILE_ID_TAG, fileId));
		xmlBuff.append(XmlUtil.elementXml(FILE_SIZE_TAG, String.valueOf(fileSize.getValue())));
		// The stored digest bytes are decoded with the platform default charset here.
		xmlBuff.append(XmlUtil.elementXml(FILE_DIGEST_TAG, new String(fileDigest)));
		xmlBuff.append(XmlUtil.elementXml(CVC_TAG, cvc));
		xmlBuff.append(XmlUtil.elementXml(FV_TAG, validityFlag));
		xmlBuff.append(XmlUtil.elementXml(VALIDITY_TOKEN_TAG, validityToken));
		xmlBuff.append(XmlUtil.endTag(HEADER_TAG));
		WSClientLibrary.logDebug(methodName + " ENDS ");
		return xmlBuff.toString();
	}

	public byte[] getFileDigest() {
		return fileDigest;
	}
	
	/**
	 * This method is used for fetching unpadded size of buffer. 
	 * @param value
	 * @return
	 */
	private int getUnpaddedLength(byte[] value) {
		int length = value.length;
		// The scan runs from the end in two-byte steps, taking 2 off the length for each all-zero
		// pair it finds; for a 3072-byte buffer holding 2000 bytes of text without zero pairs,
		// followed by zeros, the result is 2000.
		for (int iIndex = value.length - 1 ; iIndex >= 1; iIndex -= 2) {
			if ((value[iIndex] == 0x0)
					&& (value[iIndex - 1] == 0x0)) {
				length -= 2;
			}
		}
		return length;
	}
	
	/**
	 * This method is used for validating file size against the size of unprotected version
	 * of an AraFile.
	 * @param size
	 * @throws WSClientException
	 */
	public void validateSize(long size) throws WSClientException {
		String methodName = getClass().getName() + " :: validate : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// The header's file-size is the size the content had when it was protected; any
		// difference, including a header that had no file-size and so holds -1, raises
		// FILECONTENT_MODIFIED.
		if (size != getFileSize().getValue()) {
			WSClientLibrary.logInfo(methodName
					+ " File contents are modified before protection "
					+ size + " and FileHeader.size is " + getFileSize().getValue());
			throw new WSClientException(WSExceptionConstants.FILECONTENT_MODIFIED);
		}
	}
}
