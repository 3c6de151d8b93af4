/*
 * Builds and reads the org-file-details XML that records an original file's size and content
 * check. The constructor parses a string into a DOM, requires the root element to be
 * org-file-details, and keeps only its file-size and file-digest values. The static toXml methods
 * write the same element set in a fixed order. The validate methods then compare a real file's
 * size, and optionally its SHA-1 hex digest, against the values read.
 */
package com.obdetor.fs.ws.client.response;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FileDetails
{
	// XML specific strings
	private static final String fileNameTag			= "file-name";
	private static final String targetFileNameTag	= "target-file-name";
	private static final String fileSizeTag			= "file-size";
	private static final String fileDigestTag		= "file-digest";
	private static final String sourceLocationTag	= "source-location";
	private static final String clientVersionTag	= "client-version";
	public static final String orgFileDetailsTag	= "org-file-details";
	
	private int mFileSize;
	private String mFileDigest;
	
	/**
	 * A null string, a null parsed document and a null root node all raise the same -600005 error,
	 * so callers cannot tell these cases apart.
	 */
	public FileDetails(String fileDetailsXml) throws WSClientException
	{
		if (fileDetailsXml == null)
		{
			throw new WSClientException(-600005);
		}
		else
		{
			Document doc = XmlUtil.parseDocument(fileDetailsXml);
			if (doc != null)
			{
				Node docNode = XmlUtil.getRootNode(doc);
				if (docNode != null)
				{
					// create an XPath instance
					XPath xPath = XPathFactory.newInstance().newXPath();
					
					parse(docNode, xPath);
				}
				else
				{
					throw new WSClientException(-600005);
				}
			}
			else
			{
				throw new WSClientException(-600005);
			}
		}
	}
	
	/**
	 * Method to parse the root node.
	 */
	private void parse(Node rootNode, XPath xPath) throws WSClientException
	{
		// Only the size and digest are read back; file-name, target-file-name, source-location and
		// client-version are written by toXml but ignored here.
		if (FileDetails.orgFileDetailsTag.equals(rootNode.getNodeName()))
		{
			mFileSize = XmlUtil.getInt(FileDetails.fileSizeTag, rootNode, xPath, true, -1);
			mFileDigest = XmlUtil.getString(FileDetails.fileDigestTag, rootNode, xPath, true, null);
		}
		else
		{
			throw new WSClientException(-600005);
		}
	}
	
	/**
	 * Always writes the check element as file-digest and stamps the library's own version, so its
	 * output carries the element that parse reads.
	 */
	public static String toXml(String fileName, String targetFileName, int fileSize, String fileDigest, String sourceLocation)
	{
		return toXml(fileName, targetFileName, fileSize, FileDetails.fileDigestTag, fileDigest, sourceLocation, WSClientLibrary.getVersion());
	}
	
	/**
	 * The org-file-details XML with the given check element (the file digest, or a time stamp)
	 * and client version.
	 */
	static String toXml(String fileName, String targetFileName, long fileSize, String checkTag, String checkValue, String sourceLocation, String clientVersion)
	{
		// The layout is fixed: name, target name, size, the check element, source location and
		// version, wrapped in org-file-details tags; for example, fileSize 1024 is written as the
		// text "1024".
		StringBuffer strbuf = new StringBuffer();
		
		strbuf.append(XmlUtil.startTag(FileDetails.orgFileDetailsTag));
		strbuf.append(XmlUtil.elementXml(FileDetails.fileNameTag, fileName));
		strbuf.append(XmlUtil.elementXml(FileDetails.targetFileNameTag, targetFileName));
		strbuf.append(XmlUtil.elementXml(FileDetails.fileSizeTag, String.valueOf(fileSize)));
		strbuf.append(XmlUtil.elementXml(checkTag, checkValue));
		strbuf.append(XmlUtil.elementXml(FileDetails.sourceLocationTag, sourceLocation));
		strbuf.append(XmlUtil.elementXml(FileDetails.clientVersionTag, clientVersion));
		strbuf.append(XmlUtil.endTag(FileDetails.orgFileDetailsTag));
		
		return strbuf.toString();
	}

	/**
	 * Getter for property: fileSize.
	 * @return Value of property: fileSize.
	 */
	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Getter for property: fileDigest.
	 * @return Value of property: fileDigest.
	 */
	public String getFileDigest() {
		return mFileDigest;
	}
	
	/**
	 * Checks size only, with no digest work; the long argument is compared to the int field, so
	 * 5000 against a stored 4999 throws FILECONTENT_MODIFIED.
	 */
	public void validateFileSize(long orgFileSize) throws WSClientException
	{
		final String METHOD_NAME = this.getClass().getName() + " :: validateFileSize : ";
		WSClientLibrary.logDebug(METHOD_NAME + " STARTS. ");
		
		if(orgFileSize != getFileSize())
		{
			WSClientLibrary.logInfo(METHOD_NAME + " File contents are modified before protection " + orgFileSize + " and FileExtInfoXML.size is " + getFileSize());
			throw new WSClientException(WSExceptionConstants.FILECONTENT_MODIFIED);
		}		
	}
	
	public void validate(long orgFileSize, byte[] orgFileByteStream) throws WSClientException
	{
		final String METHOD_NAME = this.getClass().getName() + " :: validate : ";
		WSClientLibrary.logDebug(METHOD_NAME + " STARTS. ");
		String fileDigest = null;
		
		// Size is checked first, so the digest below covers exactly the stored number of bytes and
		// the (int) cast matches the int field.
		if(orgFileSize != getFileSize())
		{
			WSClientLibrary.logInfo(METHOD_NAME + " File contents are modified before protection " + orgFileSize + " and FileExtInfoXML.size is " + getFileSize());
			throw new WSClientException(WSExceptionConstants.FILECONTENT_MODIFIED);
		}	
		
		//Calculate the digest of the original file bytes
		fileDigest = WSClientUtil.sha1Hex(orgFileByteStream, 0, (int)orgFileSize);
		
		WSClientLibrary.logDebug(METHOD_NAME + " Validating the given file digest and the actual file digest are same or not");
		
		// String.equals is case-sensitive, and a null stored digest never matches, so both cases
		// throw FILECONTENT_MODIFIED.
		if(!fileDigest.equals(getFileDigest()))
		{
			WSClientLibrary.logDebug(METHOD_NAME + " File Contents Digest does not match.");
			
			throw new WSClientException(WSExceptionConstants.FILECONTENT_MODIFIED);
		}
	}
}
