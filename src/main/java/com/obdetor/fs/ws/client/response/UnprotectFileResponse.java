package com.obdetor.fs.ws.client.response;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.core.EncryptionDetails;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UnprotectFileResponse
{
	private RequestStatus requestStatus;
	private EncryptionDetails encryptionDetails;
	private boolean irmAware;
	
	public UnprotectFileResponse(String xmlResponse) throws WSClientException
	{
		this(xmlResponse, false);
	}
	
	/**
	 * With isCryptoHandler, the encryption details carry the key as request-data for the
	 * caller's crypto handler.
	 */
	public UnprotectFileResponse(String xmlResponse, boolean isCryptoHandler) throws WSClientException
	{
		final String METHOD_NAME = this.getClass().getName() + " :: UnprotectFileResponse : ";
		WSClientLibrary.logDebug(METHOD_NAME + " STARTS. ");
		
		if (xmlResponse == null)
		{
			throw new WSClientException(-600005);
		}
		else
		{
			WSClientLibrary.logDebug(METHOD_NAME + " Creating document from given XML. ");
			Document doc = XmlUtil.parseDocument(xmlResponse);
			if (doc != null)
			{
				WSClientLibrary.logDebug(METHOD_NAME + " Getting root node from document. ");
				Node docNode = XmlUtil.getRootNode(doc);
				if (docNode != null)
				{
					WSClientLibrary.logDebug(METHOD_NAME + " Creating XPath instance . ");
					// create an XPath instance
					XPath xPath = XPathFactory.newInstance().newXPath();
					
					WSClientLibrary.logDebug(METHOD_NAME + " call the parse method. ");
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
		WSClientLibrary.logDebug(METHOD_NAME + " ENDS. ");
	}
	
	/**
	 * Parse method populates the Object from the XML nodes.
	 * @param rootNode
	 * @param xPath
	 * @throws WSClientException
	 */
	private void parse(Node rootNode, XPath xPath, boolean isCryptoHandler) throws WSClientException
	{
		final String METHOD_NAME = this.getClass().getName() + " :: parse : ";
		WSClientLibrary.logDebug(METHOD_NAME + " STARTS. ");
		Node node;
		
		WSClientLibrary.logDebug(METHOD_NAME + " Fetch the request node. ");
		// Fetch the request status node.
		node = XmlUtil.getChildNode(RequestStatus.REQUEST_STATUS_TAG, rootNode, xPath, true);
		WSClientLibrary.logDebug(METHOD_NAME + " Creates the mRequestStatus. ");
		this.requestStatus = new RequestStatus(node, xPath);
		
		if (this.requestStatus.isSuccess())
		{
			WSClientLibrary.logDebug(METHOD_NAME + " Fetch the Encryption Details node. ");
			// Fetch the Encryption Details node.
			node = XmlUtil.getChildNode("encryption-details", rootNode, xPath, true);
			WSClientLibrary.logDebug(METHOD_NAME + " Creates the mEncryptionDetails. ");
			this.encryptionDetails = new EncryptionDetails(node, xPath, isCryptoHandler);
			this.irmAware = "1".equals(XmlUtil.getString("irm-aware", rootNode, xPath, false, null));
		}
		WSClientLibrary.logDebug(METHOD_NAME + " ENDS. ");
	}
	
	/**
	 * Getter for property 'requestStatus' of the RequestStatus object.
	 * @return	Value for property 'requestStatus'
	 */
	public RequestStatus getRequestStatus()
	{
		return this.requestStatus;
	}
	
	/**
	 * Getter for property 'encryptionDetails' of the EncryptionDetails object.
	 * This field is set only if isSuccess() returns true.
	 * 
	 * @return	Value for property 'encryptionDetails'
	 */
	public EncryptionDetails getEncryptionDetails()
	{
		return this.encryptionDetails;
	}
	
	/**
	 * True when the file was protected for an IRM aware application ("irm-aware" is 1); its
	 * name is then kept on unprotect.
	 */
	public boolean isIrmAware()
	{
		return this.irmAware;
	}
}
