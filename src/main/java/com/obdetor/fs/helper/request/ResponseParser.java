package com.obdetor.fs.helper.request;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class parses server response and provides API to get attributes
 * 
 * 
 */
public class ResponseParser {
	private static final String STATUS_TAG = "request-status";
	private static final String RETURN_VALUE_TAG = "return-value";
	private static final String ERROR_MESSAGE_TAG = "error-message";
	private static final String DISPLAY_MESSAGE_TAG = "display-message";

	/**
	 * Constant indicating success response from server.
	 */
	public static final int STATUS_SUCCESS = 1;
	/**
	 * Constant indicating an unknown response status.
	 */
	public static final int STATUS_UNKNOWN = -1;

	private String xml;
	private Node rootNode;
	private String errorMessage;
	private String displayMessage;
	private int returnValue;

	/**
	 * Set only at the very end of a successful parse. Every getter throws -600088 while it is
	 * false.
	 */
	private boolean parsed;

	/**
	 * Constructor
	 */
	public ResponseParser() {
		this.xml = null;
		this.rootNode = null;
		this.errorMessage = null;
		this.displayMessage = null;
		// The return value starts as STATUS_UNKNOWN, but it cannot be read before a successful
		// parse.
		this.returnValue = STATUS_UNKNOWN;
		this.parsed = false;
	}

	/**
	 * This method parses a server response
	 * 
	 * @param mstrResponse
	 *            server response
	 * @throws FSHelperException
	 */
	public void parse(String mstrResponse) throws FSHelperException {

		// A null response, an unparsable response and a missing root all fail with the same code,
		// -600085.
		if (mstrResponse == null) {
			throw new FSHelperException(-600085);
		}

		Document lDocument = XmlUtil.parseDocument(mstrResponse);
		if (lDocument == null) {
			throw new FSHelperException(-600085);
		}

		Node lRootNode = XmlUtil.getRootNode(lDocument);
		if (lRootNode == null) {
			throw new FSHelperException(-600085);
		}

		XPath lXPath = XPathFactory.newInstance().newXPath();
		Node lStatus = XmlUtil.getChildNode(STATUS_TAG, lRootNode, lXPath, true);

		// If return-value cannot be read, STATUS_UNKNOWN (-1) is the default.
		int lintReturnValue = XmlUtil.getInt(RETURN_VALUE_TAG, lStatus, lXPath,
				true, STATUS_UNKNOWN);
		// The flag passed for error-message is true unless the return value equals STATUS_SUCCESS
		// (1).
		boolean lbErrorMessageRequired = true;
		if (lintReturnValue == STATUS_SUCCESS) {
			lbErrorMessageRequired = false;
		}
		String lstrErrorMessage = XmlUtil.getString(ERROR_MESSAGE_TAG, lStatus,
				lXPath, lbErrorMessageRequired, null);

		String lstrDisplayMessage = XmlUtil.getString(DISPLAY_MESSAGE_TAG,
				lStatus, lXPath, false, null);

		// All fields are assigned only after every read has succeeded. A parse that throws leaves
		// the state of any earlier successful parse untouched.
		this.xml = mstrResponse;
		this.returnValue = lintReturnValue;
		this.errorMessage = lstrErrorMessage;
		this.displayMessage = lstrDisplayMessage;
		this.rootNode = lRootNode;
		this.parsed = true;

	}

	/**
	 * Gets the return value
	 * 
	 * @return return value
	 * @throws FSHelperException
	 */
	public int getReturnValue() throws FSHelperException {
		if (!parsed) {
			throw new FSHelperException(-600088);
		}
		return returnValue;
	}

	/**
	 * Gets error message
	 * 
	 * @return error message
	 * @throws FSHelperException
	 */
	public String getErrorMessage() throws FSHelperException {
		if (!parsed) {
			throw new FSHelperException(-600088);
		}
		return errorMessage;
	}

	/**
	 * Gets display message
	 * 
	 * @return display message
	 * @throws FSHelperException
	 */
	public String getDisplayMessage() throws FSHelperException {
		if (!parsed) {
			throw new FSHelperException(-600088);
		}
		return displayMessage;
	}

	/**
	 * Gets the parsed server response xml
	 * 
	 * @return response xml
	 * @throws FSHelperException
	 */
	public String getXml() throws FSHelperException {
		if (!parsed) {
			throw new FSHelperException(-600088);
		}
		return xml;
	}

	/**
	 * Gets the root node of the server response xml
	 * 
	 * @return root node
	 * @throws FSHelperException
	 */
	public Node getRootNode() throws FSHelperException {
		if (!parsed) {
			throw new FSHelperException(-600088);
		}
		return rootNode;
	}

	/**
	 * Gets a value from the response xml
	 * 
	 * @param mstrKey
	 *            node's key
	 * @return node value
	 * @throws FSHelperException
	 */
	public String selectValue(String mstrKey) throws FSHelperException {
		if (!parsed) {
			throw new FSHelperException(-600088);
		}
		// A new XPath is created on each call. The key is resolved against the stored root node,
		// not against the status node.
		XPath lXPath = XPathFactory.newInstance().newXPath();
		return XmlUtil.getString(mstrKey, this.rootNode, lXPath, false,
				null);
	}

}
