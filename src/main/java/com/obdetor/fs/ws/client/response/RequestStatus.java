package com.obdetor.fs.ws.client.response;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Corresponds to the <request-status> of an XML response.
 */
public class RequestStatus
{
	private static final int SUCCESS_VALUE = 1;
	private static final int UNSET_VALUE = -1;	// This is default value for the return value.
	
	// XML Strings
	public static final String REQUEST_STATUS_TAG = "request-status";
	private static final String returnValueTag = "return-value";
	private static final String errorMessageTag = "error-message";
	
	private int returnValue = RequestStatus.UNSET_VALUE;
	private String errorMessage;
	
	/**
	 * Constructor
	 * @param rootNode DOM node corresponding to request-status tag.
	 * @param xPath	XPath instance
	 * @throws WSClientException
	 */
	public RequestStatus(Node rootNode, XPath xPath) throws WSClientException
	{
		parse(rootNode, xPath);
	}
	
	/**
	 * Inspects the DOM object and extracts the status.
	 * @param node DOM node corresponding to request status
	 * @param xPath	XPath instance
	 * @throws WSClientException
	 */
	private void parse(Node node, XPath xPath) throws WSClientException
	{
		final String METHOD_NAME = this.getClass().getName() + " :: parse : ";
		WSClientLibrary.logDebug(METHOD_NAME + " STARTS. ");
		
		if ((node != null) && (xPath != null))
		{
			if (REQUEST_STATUS_TAG.equals(node.getNodeName()))
			{
				this.returnValue = XmlUtil.getInt(RequestStatus.returnValueTag, node, xPath, true, RequestStatus.UNSET_VALUE);
				this.errorMessage = XmlUtil.getString(RequestStatus.errorMessageTag, node, xPath, false, null);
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
		WSClientLibrary.logDebug(METHOD_NAME + " ENDS. ");
	}
	
	/**
	 * Getter method to query whether the result was success or not.
	 */
	public boolean isSuccess()
	{
		if (this.returnValue == RequestStatus.SUCCESS_VALUE)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True for any return-value but 1, which is what the server sends on success
	 * (ResponseParser.STATUS_SUCCESS).
	 */
	public boolean hasError()
	{
		return !isSuccess();
	}

	/**
	 * Getter for property 'errorMessage'.
	 * @return Value for property 'errorMessage'.
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Getter for property 'returnValue'.
	 * @return Value for property 'returnValue'.
	 */
	public int getReturnValue()
	{
		return returnValue;
	}
}
