package com.obdetor.fs.ws.client.response;

import com.obdetor.fs.ws.client.core.EncryptionDetails;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.ServiceParams;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This represents the Response of server for a file protection request.
 */
public class ProtectFileResponse implements ServiceParams
{
	// XML specific Strings.
	private static final String headerTag = "header";
		
	private RequestStatus requestStatus;
	private EncryptionDetails encryptionDetails;
	private String fileId2;
	private String psId2;
	private String header;
	private boolean advancedProtection;
	
	public ProtectFileResponse(String xmlResponse) throws WSClientException
	{
		this(xmlResponse, false);
	}
	
	/**
	 * With isCryptoHandler, the encryption details carry the key as request-data for the
	 * caller's crypto handler.
	 */
	public ProtectFileResponse(String xmlResponse, boolean isCryptoHandler) throws WSClientException
	{
		if (xmlResponse == null)
		{
			throw new WSClientException(-600005);
		}
		else
		{
			Document doc = XmlUtil.parseDocument(xmlResponse);
			if (doc != null)
			{
				Node docNode = XmlUtil.getRootNode(doc);
				if (docNode != null)
				{
					// create an XPath instance
					XPath xPath = XPathFactory.newInstance().newXPath();
					
					parse(docNode, xPath, isCryptoHandler);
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
	private void parse(Node rootNode, XPath xPath, boolean isCryptoHandler) throws WSClientException
	{
		Node node;
		Element headerElement = null;
		
		// Fetch the request status node.
		node = XmlUtil.getChildNode(RequestStatus.REQUEST_STATUS_TAG, rootNode, xPath, true);
		this.requestStatus = new RequestStatus(node, xPath);
		
		if (this.requestStatus.isSuccess())
		{
			// Fetch the Encryption Details node.
			node = XmlUtil.getChildNode("encryption-details", rootNode, xPath, true);
			this.encryptionDetails = new EncryptionDetails(node, xPath, isCryptoHandler);

			// Fetch the File Details node.
			node = XmlUtil.getChildNode("file-details", rootNode, xPath, true);
			this.fileId2 = XmlUtil.getString("file-id", node, xPath, true, null);
	
			this.psId2 = XmlUtil.getString("ps-id", rootNode, xPath, true, null);
			this.advancedProtection = "1".equals(XmlUtil.getString("advanced-protection", rootNode, xPath, false, null));
			
			// The header element is kept as serialized XML text.
			headerElement=(Element)XmlUtil.getChildNode(headerTag, rootNode, xPath, true);
			this.header = XmlUtil.serialize(headerElement);
		}
	}

	/**
	 * Getter for property: requestStatus.
	 * @return Value of property: requestStatus.
	 */
	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	/**
	 * Getter for property: encryptionDetails.
	 * @return Value of property: encryptionDetails.
	 */
	public EncryptionDetails getEncryptionDetails() {
		return encryptionDetails;
	}

	/**
	 * Getter for property: fileId2.
	 * @return Value of property: fileId2.
	 */
	public String getFileId() {
		return fileId2;
	}

	/**
	 * Getter for property: psId2.
	 * @return Value of property: psId2.
	 */
	public String getPsId() {
		return psId2;
	}
	
	/**
	 * Getter for property: header.
	 * @return Value of property: header.
	 */
	public String getHeader()
	{
		return header;
	}
	
	/**
	 * True when the server applied advanced protection ("advanced-protection" is 1).
	 */
	public boolean isAdvancedProtection()
	{
		return advancedProtection;
	}
}
