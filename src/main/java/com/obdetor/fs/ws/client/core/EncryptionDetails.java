package com.obdetor.fs.ws.client.core;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Encryption settings parsed once, in the constructor, from an "encryption-details" XML node.
 * There are no setters.
 */
public class EncryptionDetails {

	/** Value of the key-encrypted element which marks the key as encrypted */
	private static final int KEY_ENCRYPTED_VALUE = 1;
	
	private static final String ALGO_KEY = "algo";

	private static final String KEY_LENGTH_KEY = "key-length";
	
	private static final String BLOCK_LENGTH_KEY = "block-length";
	
	private static final String DATA_ENC_KEY_KEY = "data-enc-key";
	
	private static final String KEY_ENCRYPTED_KEY = "key-encrypted";
	
	private static final int FLAG_ZERO = 0;
	
	public static final int TYPE_NONE = 0;

	public static final int TYPE_ONE = 1;

	public static final int TYPE_TWO = 2;

	public static final int FLAG_NONE = 0;
	
	public static final int FLAG_16 = 16;
	
	public static final int FLAG_32 = 32;
	
	public static final int FLAG_64 = 64;
	
	public static final int FLAG_128 = 128;
	
	public static final int FLAG_DEFAULT = 0;
	
	public final static String ROOT_NODE_NAME = "encryption-details";
	
	private int algo = TYPE_NONE;
	
	private int keyLength = FLAG_NONE;
	
	private int blockLength = FLAG_NONE;
	
	private String encKey = null;
	
	private boolean keyEncrypted = false;
	
	private Node responseNode = null;
	
	/**
	 * Constructor to parse the given node. If the node tag is not as expected
	 * then it will through the exception.
	 * 
	 * @param node - node containing the encryption details.
	 * @param xpath - XPath Instance for retrieving the information from the node.
	 * @throws WSClientException - Throws the exception in case of failure.
	 */
	public EncryptionDetails( Node node, XPath xpath ) throws WSClientException {
		this(node, xpath, false);
	}
	
	/**
	 * With a crypto handler, the key comes in the node's request-data instead of data-enc-key,
	 * so data-enc-key is optional.
	 */
	public EncryptionDetails( Node node, XPath xpath, boolean cryptoHandler ) throws WSClientException {
		parse(node,xpath,cryptoHandler);
	}
	
	
	/**
	 * This methods parses the given root node to take out the information related
	 * to the encryption details. If any of the information is invalid or incomplete
	 * then the respective exceptions will be thrown from here.
	 * 
	 * @param node - Root node of the encryption details.
	 * @param xpath - Used for parsing the information from the root node.
	 * @throws WSClientException - Thrown in case of any error
	 */
	private void parse(Node node, XPath xpath, boolean cryptoHandler) throws WSClientException {
		final String methodName = getClass().getName() + " :: parse : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// A null node or xpath, and a wrong root tag name, both produce -600005.
		if( node == null || xpath == null) {
			WSClientLibrary.logInfo(methodName + "Root node or xpath is null");
			throw new WSClientException(-600005);
		}
		
		//Validating the Root Node TAG Name.
		if( !ROOT_NODE_NAME.equals(node.getNodeName()) ) {
			WSClientLibrary.logInfo(methodName + "node name is not ecryption details");
			throw new WSClientException(-600005);
		}
		
		//Fetching and Setting the Algorithm Value.
		algo = XmlUtil.getInt(ALGO_KEY, node, xpath,true,FLAG_ZERO);
		WSClientLibrary.logDebug(methodName + "Parsed Algo is " + algo );
		
		//Fetching and Setting the Key Length Value.
		keyLength = XmlUtil.getInt(KEY_LENGTH_KEY, node, xpath,true,FLAG_ZERO);
		WSClientLibrary.logDebug(methodName + "Parsed Key Length is " + keyLength );
		
		//Fetching and Setting the Block Length Value.
		blockLength = XmlUtil.getInt(BLOCK_LENGTH_KEY, node, xpath,true,FLAG_ZERO);
		WSClientLibrary.logDebug(methodName + "Parsed block length is" + blockLength );
		
		WSClientLibrary.logDebug(methodName + "parsing Enc  Key ");
		// encKey keeps the null default passed here when XmlUtil supplies no value.
		encKey = XmlUtil.getString(DATA_ENC_KEY_KEY, node, xpath,!cryptoHandler,null);
		responseNode = node;
		
		
		int nKeyEncrypted = XmlUtil.getInt(KEY_ENCRYPTED_KEY, node, xpath,true,FLAG_ZERO);
		// keyEncrypted becomes true only when the value equals KEY_ENCRYPTED_VALUE (1). Any other value,
		// including 0 or 2, leaves it false.
		if ( nKeyEncrypted == KEY_ENCRYPTED_VALUE) {
			keyEncrypted = true;
		}
	
		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	/**
	 * Method to retrieve the Algorithm used for protecting the resource.
	 * 
	 * @return Returns the algo.
	 */
	public int getAlgo() {
		return algo;
	}

	/**
	 * Method to retrieve the key lenght
	 * 
	 * @return Returns the key lenght.
	 */
	public int getKeyLength() {
		return keyLength;
	}
	
	/**
	 * Method to retrieve the block lenght
	 * 
	 * @return Returns the block lenght.
	 */
	
	public int getBlockLength() {
		return blockLength;
	}

	/**
	 * Method to retieve the Encrypted Key.
	 * 
	 * @return Returns the key encrypted.
	 */
	public String getEncKey() {
		return encKey;
	}

	/**
	 * Method to retrieve the encryption-details node, which holds the request-data of a crypto
	 * handler response.
	 * 
	 * @return Returns the node.
	 */
	public Node getResponseNode() {
		return responseNode;
	}
}
