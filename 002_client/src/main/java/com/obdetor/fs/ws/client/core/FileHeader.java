package com.obdetor.fs.ws.client.core;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.encryption.AesCipher;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.ByteUtils;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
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
 * This class represents the file header.
 * The file header provides information such as the taget
 * enterprise servers, and integrity information.
 */
public class FileHeader {
	private static final String urlsTag = "urls";
	private static final String urlTag = "url";
	private static final String psIdTag = "ps-id";
	private static final String fileIdTag = "file-id";
	private static final String fileSizeTag = "file-size";
	private static final String fileDigestTag = "file-digest";
	private static final String cvcTag = "cvc";
	private static final String fvTag = "fv";
	private static final String validityTokenTag = "validity-token";
	private static String syncLock = "SYNC_VARIABLE";

	public static final String headerTag = "header";
	public static final String oneValue = "1";
	public static final String trueFlag = "1";
	private static final int headerBlockSize = 3 * 1024;
	
	private FileMetadata metadata;
	
	private Set urls = new LinkedHashSet();

	private String serverId;
	
	private String fileId;

	private FileLength fileSize;

	private byte[] fileDigest;

	private String validityFlag;

	private String cvc;

	private String validityToken;
	
	private static byte[] keyCache = null;
	
	/**
	 * Returns the header encryption key, creating it once.
	 */
	private static byte[] loadKey() {
		if (keyCache == null) {
			synchronized (syncLock) {
				if (keyCache == null) {
					keyCache = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
				            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
				}
			}
		}
		
		return keyCache;
	}

	/**
	 * Parses the Header from the XML.
	 * @param xml
	 */
	private void parseHeader(String xml) 
	throws WSClientException {
		String methName = getClass().getName() + " :: parse : ";
		WSClientLibrary.logDebug(methName + " STARTS. ");
		
		Document doc = XmlUtil.parseXml(xml);
		if (doc == null) {
			WSClientLibrary.logInfo(methName + " Can not create document object ");
			throw new WSClientException(-600005);
		}
		Node headerNode = XmlUtil.getRootNode(doc);
		if (headerNode == null) {
			WSClientLibrary.logInfo(methName + " Can not create root node ");
			throw new WSClientException(-600005);
		}
		XPathFactory xpFactory = XPathFactory.newInstance();
		XPath xPathObject = xpFactory.newXPath();
		
		// Validating the Root Node
		WSClientLibrary.logDebug(methName + " Validating the root node ");
		if (! (headerTag.equals(headerNode.getNodeName()))) {
			WSClientLibrary.logInfo(methName + " Node name is not " + headerTag);
			throw new WSClientException(-600005);
		}
		
		// pasrsing the URL list.
		WSClientLibrary.logDebug(methName + "parsing the URLS." );
		Node urlNode = XmlUtil.getNode(urlsTag, headerNode, xPathObject, true); 
		if (urlNode != null) {
			NodeList urlList = XmlUtil.getNodeList(urlTag, urlNode, xPathObject, true);
			int len = urlList.getLength();
			
			WSClientLibrary.logDebug(methName + "No. of URLS are ." + len);
			for (int idx = 0; idx < len; idx ++) {
				Node url = urlList.item(idx);
				String u = url.getTextContent();
				this.urls.add(u);
				
				WSClientLibrary.logDebug(methName + "Found URL is " + u);
			}
		}
		
		
		// parsing server id.
		serverId = XmlUtil.getNodeText(psIdTag, headerNode, xPathObject, true, null);
		WSClientLibrary.logDebug(methName + "parsed Server Id. " + serverId);
		
		// parsing file id.
		this.fileId = XmlUtil.getNodeText(fileIdTag, headerNode, xPathObject, true, null);
		WSClientLibrary.logDebug(methName + "parsed File Id " + this.fileId);
		
		
		// parsing file size.
		this.fileSize = XmlUtil.getFileLengthValue(fileSizeTag, headerNode, xPathObject, true, new FileLength(-1L));
		WSClientLibrary.logDebug(methName + "parsed File Size is " + this.fileSize.getValue());
		 		

		// parsing file digest.
		WSClientLibrary.logDebug(methName + "parsing the File digest.");
		this.fileDigest = ByteUtils.toBytes(XmlUtil.getNodeText(fileDigestTag, headerNode, xPathObject, true, null));
				
		// parsing CVC flag.
		this.cvc = XmlUtil.getNodeText(cvcTag, headerNode, xPathObject, true, null);
		WSClientLibrary.logDebug(methName + "parsed File CVC is" + this.cvc);
		
		
		// parsing the File validity flag.
		this.validityFlag = XmlUtil.getNodeText(fvTag, headerNode, xPathObject, true, null);
		WSClientLibrary.logDebug(methName + "parsed File Validity flag is " + this.validityFlag);
				
		// parsing the validity token.
		this.validityToken = XmlUtil.getNodeText(validityTokenTag, headerNode, xPathObject, false, null);
		WSClientLibrary.logDebug(methName + "parsed validity token is " + this.validityToken);
		
		WSClientLibrary.logDebug(methName + " Ends ");
	}
	
	
	/**
	 * Reads the header portion of the file.
	 * @param access
	 * @throws WSClientException
	 */
	public void readHeader(RandomAccessFile access) 
	throws WSClientException {
		String methName = getClass().getName() + " :: read : ";
		WSClientLibrary.logDebug(methName + " STARTS. ");
		
		try {
			WSClientLibrary.logDebug(methName + "Creating File Metadata and reading the same");
			FileMetadata fileMetadata = new FileMetadata();
			fileMetadata.read(access);
			
			byte[] ibuf = new byte[fileMetadata.getHeaderSize()];
			byte[] obuf = new byte[fileMetadata.getHeaderSize()];
			Arrays.fill(obuf, (byte)0);
			
			access.seek(fileMetadata.getStartOffset() + FileMetadata.getMetadataSize());
			if (ByteUtils.read(access, ibuf) != ibuf.length) {
				throw new IOException("Can not read the encrypted header.");
			}
			
			AesCipher cipher = AesCipher.getInstance(fileMetadata.getEncryptionAlgorithm());
			cipher.decrypt(ibuf, obuf, fileMetadata.getHeaderSize(), loadKey(), fileMetadata.getIv(), fileMetadata.getCipherMode());
			
			// Checking whether header digest is correct or not.
			String hDigest = ByteUtils.bytesToString(ByteUtils.digest(obuf));
			String tDigest = new String(fileMetadata.getHeaderDigest());
			WSClientLibrary.logDebug(methName + " Metadata Header digest is " + tDigest);
			
			if (! (hDigest.equals(tDigest))) {
				WSClientLibrary.logInfo(methName + " Metadata Header and generated Header digest does " +
						"not match.");
				throw new WSClientException(-600017);
			}
			
			// removing padding from the header block.
			int len = unpaddedLength(obuf);
			
			WSClientLibrary.logDebug(methName + "Header size after removing padding is " + len);
			String header = new String(obuf, 0, len, "UTF-16LE");
			
			WSClientLibrary.logDebug(methName + "Parsing the header" );
			parseHeader(header);

			this.metadata = fileMetadata;
		} 
		catch (IOException ie) {
			WSClientLibrary.logError(methName + "IOException occured while reading the" +
					" Header from file " + ie.getMessage(), ie);
			throw new WSClientException(-600043);
		}
		
		WSClientLibrary.logDebug(methName + "Ends");
	}

	/**
	 * Reads the header from the wrapped html file.
	 * @param inBuf
	 * @throws WSClientException
	 */
	public void readHtmlWrappedHeader(byte[] inBuf) 
	throws WSClientException {
		String methName = getClass().getName() + " :: readHtmlWrappedFile : ";
		WSClientLibrary.logDebug(methName + " STARTS. ");
		
		try {
			WSClientLibrary.logDebug(methName + "Creating File Metadata and reading the same");
			FileMetadata fileMetadata = new FileMetadata();
			fileMetadata.readFromBuffer(inBuf);
			
			byte[] ibuf = new byte[fileMetadata.getHeaderSize()];
			byte[] obuf = new byte[fileMetadata.getHeaderSize()];
			Arrays.fill(obuf, (byte)0);
			
			System.arraycopy(inBuf, FileMetadata.getMetadataSize(), ibuf, 0, ibuf.length);
			
			WSClientLibrary.logDebug(methName + "Decrypting the header");
			AesCipher cipher = AesCipher.getInstance(fileMetadata.getEncryptionAlgorithm());
			cipher.decrypt(ibuf, obuf, fileMetadata.getHeaderSize(), loadKey(), fileMetadata.getIv(), fileMetadata.getCipherMode());
			
			// Checking whether header digest is correct or not.
			String hDigest = ByteUtils.bytesToString(ByteUtils.digest(obuf));
			WSClientLibrary.logDebug(methName + "Decrypted Header Digest is " + hDigest);
			String tDigest = new String(fileMetadata.getHeaderDigest());
			WSClientLibrary.logDebug(methName + " Metadata Header digest is " + tDigest);
			
			if (! (hDigest.equals(tDigest))) {
				WSClientLibrary.logInfo(methName + " Metadata Header and generated Header digest does " +
						"not match.");
				throw new WSClientException(-600017);
			}
			
			// removing padding from the header block.
			int len = unpaddedLength(obuf);
			WSClientLibrary.logDebug(methName + "Header size after removing padding is " + len);
			String header = new String(obuf, 0, len, "UTF-16LE");
			
			WSClientLibrary.logDebug(methName + "Parsing the header" );
			parseHeader(header);

			this.metadata = fileMetadata;
		} 
		catch (IOException ie) {
			WSClientLibrary.logError(methName + "IOException occured while reading the" +
					" Header from file " + ie.getMessage(), ie);
			throw new WSClientException(-600043);
		}
		
		WSClientLibrary.logDebug(methName + "Ends");
	}

	/**
	 * Writes the header block into the file provided metdata is updated with all 
	 * other inforamtion other tahn header size, header checksum.
	 * @param access
	 * @param headerXml
	 */
	public static void writeHeader(RandomAccessFile access, FileMetadata metadata, 
			String headerXml) 
	throws WSClientException {
		String methName = " FileHeader :: read : ";
		WSClientLibrary.logDebug(methName + " STARTS. ");
		
		try {
			// Creating byte array from the header xml.
			WSClientLibrary.logDebug(methName + " Copying the file header to byte array ");
			byte[] header = new byte[getHeaderBlockSize()]; 
			Arrays.fill(header, (byte)0);
						
			System.arraycopy(headerXml.getBytes("UTF-16LE"), 0, header, 0, 
					headerXml.getBytes("UTF-16LE").length);
			
			// generation the header digest.
			WSClientLibrary.logDebug(methName + " Generating the Header digest ");
			String digest = ByteUtils.bytesToString(ByteUtils.digest(header));
			
			// Updates the metadata for this header.
			WSClientLibrary.logDebug(methName + " Updating the Metadata with size and digest of header");
			metadata.setHeaderSize(getHeaderBlockSize());
			metadata.setHeaderDigest(ByteUtils.toBytes(digest));
			
			// Writes the metadata to the file.
			WSClientLibrary.logDebug(methName + " writting the" +
					" metadata to the file.");
			metadata.writeTo(access);
			
			// encrypting the header.
			WSClientLibrary.logDebug(methName + " Encrypting the Header. ");
			byte[] ibuf = new byte[getHeaderBlockSize()];
			AesCipher cipher = AesCipher.getInstance(metadata.getEncryptionAlgorithm());
			cipher.encrypt(header, ibuf, getHeaderBlockSize(), loadKey(), metadata.getIv(), 
					metadata.getCipherMode());
			
			// writing the header encrypted, to file.
			WSClientLibrary.logDebug(methName + " writting the" +
					" Header to the file. ");
			access.seek(metadata.getStartOffset() + FileMetadata.getMetadataSize());
			access.write(ibuf);
		} 
		catch (IOException ie) {
			WSClientLibrary.logError(methName + "IOException occured while writing the" +
					" Header from file " + ie.getMessage(), ie);
			throw new WSClientException(-600044);
		}
		
		WSClientLibrary.logDebug(methName + " ENDS. ");
		
	}

	/**
	 * Returns the content offset.
	 * @return
	 */
	public static int getContentOffset() {
		// returning the 64 KB.
		return 64 * 1024;
	}
	
	/**
	 * Computes the offset, where the data starts.
	 */
	public int getDataOffset() {
		assert metadata != null;
		return computeDataOffset(metadata);
	}
	
	/**
	 * Returns the position, where data starts in the file.
	 */
	public static int computeDataOffset(FileMetadata metadata) {
		assert metadata != null;
		return (metadata.getStartOffset() + FileMetadata.getMetadataSize() + 
				getHeaderBlockSize());
	}
	
	/**
	 * Returns the header block size.
	 * @return
	 */
	public static int getHeaderBlockSize() {
		return headerBlockSize;
	}

	/**
	 * Returns true if the file validity flag is set.
	 * @return
	 */
	public boolean isValid() {
		if (this.validityFlag.equals(trueFlag)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if CVC flag is enebled in this file.
	 * @return
	 */
	public boolean isCvcEnabled() {
		if (this.cvc.equals(trueFlag)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the file size.
	 * @return
	 */
	public FileLength getFileSize() {
		return fileSize;
	}
	
	/**
	 * Returns the metadata
	 * @return
	 */
	public FileMetadata getMetadata() {
		return this.metadata;
	}


	/**
	 * Returns the server ID.
	 * @return
	 */
	public String getServerId() {
		return serverId;
	}

	/**
	 * Returns the file id.
	 * @return
	 */
	public String getFileId() {
		return fileId;
	}
	/**
	 * Generates xml header.
	 * @return
	 */
	public String getHeaderXml() 
	throws WSClientException {
		String methName = getClass().getName() + " :: getHeaderXML : ";
		WSClientLibrary.logDebug(methName + " STARTS. ");
		
		StringBuffer buf = new StringBuffer();
		buf.append(XmlUtil.startTag(headerTag));
		
		buf.append(XmlUtil.startTag(urlsTag));
		Iterator iter = urls.iterator();
		while (iter.hasNext()) {
			String url = (String) iter.next();
			buf.append(XmlUtil.element(urlTag, url));
		}
		buf.append(XmlUtil.endTag(urlsTag));
		
		buf.append(XmlUtil.element(psIdTag, this.serverId));
		buf.append(XmlUtil.element(fileIdTag, this.fileId));
		if (this.fileSize == null) {
			buf.append(XmlUtil.element(fileSizeTag, String.valueOf(0)));
		} else {
			buf.append(XmlUtil.element(fileSizeTag, String.valueOf(this.fileSize.getValue())));
		}
		buf.append(XmlUtil.element(fileDigestTag, new String(this.fileDigest)));
		buf.append(XmlUtil.element(cvcTag, this.cvc));
		buf.append(XmlUtil.element(fvTag, this.validityFlag));
		buf.append(XmlUtil.element(validityTokenTag, this.validityToken));
		
		buf.append(XmlUtil.endTag(headerTag));
		
		WSClientLibrary.logDebug(methName + " ENDS ");
		return buf.toString();
	}

	/**
	 * returns the file dizest. 
	 * @return
	 */
	public byte[] getFileDigest() {
		return fileDigest;
	}
	
	/**
	 * Removes the padding from the byte array.
	 * @param buf
	 * @return
	 */
	private int unpaddedLength(byte[] buf) {
		int len = buf.length;
		for (int i = buf.length - 1; i >= 1; i -= 2) {
			if (buf[i] == 0 && buf[i - 1] == 0) {
				len -= 2;
			}
		}

		return len;
	}
	
	/**
	 * Validates File size, whether file is modified before protection or not.
	 * @param inFileSize
	 * @throws WSClientException
	 */
	public void validateFileSize(long inFileSize) throws WSClientException {
		String methName = getClass().getName() + " :: validate : ";
		WSClientLibrary.logDebug(methName + " STARTS. ");
		
		if ((getFileSize() != null) && (inFileSize == getFileSize().getValue())) {
			return;
		} else {
			WSClientLibrary.logInfo(methName + " File contents are modified " +
					"before protection " + inFileSize + " and FileHeader.size is " + 
					(getFileSize() == null? -1L : getFileSize().getValue()));
			throw new WSClientException(-600027); 
		}
	}
	

}
