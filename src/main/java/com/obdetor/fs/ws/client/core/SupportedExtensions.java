package com.obdetor.fs.ws.client.core;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads the xml file and stores list of all the supported extensions for AraFile Format.
 */
public class SupportedExtensions {
	
	/**
	 * intern map used for storing the information of all supported extensions. Each instance
	 * has its own, so clients configured with other extensions do not share it.
	 */
	private Map extMap;

	/**
	 * Folder the extensions were loaded from; their buffer files lie below it.
	 */
	private String templatePath;

	//tags
	public static final String SUPPORTED_EXTS_TAG = "supported-file-exts";  

	
	private static final String CONFIG_PATH = 
		"config" + File.separatorChar +	"SupportedExtInfo.xml";
	
	public SupportedExtensions() {
		extMap = new HashMap();
	}
	
	public void load(String templatePath, String configFilePath) throws WSClientException {
		String methodName = getClass().getName() + " :: read : ";
		
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		InputStream stream = null;
		Node rootNode;
		XPath xpath;
		
		WSClientLibrary.logDebug(methodName + " Get the content from given file. ");
		stream = WSClientUtil.openResourceStream(
				templatePath, configFilePath, 
				CONFIG_PATH);
		
		WSClientLibrary.logDebug(methodName + " Generate Document from given file content. ");
		Document doc = XmlUtil.parseDocument(stream);
		if (doc == null) {
			WSClientLibrary.logInfo(methodName + "Document is null for the given xml");
			throw new WSClientException(-600005);
		}
		
		WSClientLibrary.logDebug(methodName + " Getting the root node from document. ");
		rootNode = XmlUtil.getRootNode(doc);
		
		if (rootNode == null) {
			WSClientLibrary.logInfo(methodName + "Can not create the root node");
			throw new WSClientException(-600005);
		}
		
		WSClientLibrary.logDebug(methodName + " Creating new Xpath instance . ");
		xpath = XPathFactory.newInstance().newXPath();
		
		WSClientLibrary.logDebug(methodName + " Calling the parse method. ");
		parse(rootNode, xpath);
		
		this.templatePath = templatePath;
		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	public String getTemplatePath() {
		return templatePath;
	}

	private void parse(Node node, XPath xpath) throws WSClientException {
		String methodName = getClass().getName() + " :: parse : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		
		WSClientLibrary.logDebug(methodName + "Validating the node name");
		if (!SUPPORTED_EXTS_TAG.equals(node.getNodeName())) {
			WSClientLibrary.logInfo(methodName + "Node name is not supported extension");
			throw new WSClientException(-600005);
		}
		WSClientLibrary.logDebug(methodName + " Parsing the extensions . " );
		
		WSClientLibrary.logDebug(methodName + " Fetching all the nodes of File Extension. ");
		NodeList nodeList = XmlUtil.getNodeSet(
				FileExt.FILE_EXT_TAG, node, xpath, true);
		
		FileExt fileExt = null;
		if (nodeList != null) {
			int length = nodeList.getLength();
			WSClientLibrary.logDebug(methodName + " Total Size is " + length);

			for (int index = 0; index < length; index++) {
				WSClientLibrary.logDebug(methodName + " Creating the File Extension Object. ");
				
				Node fileExtNode = nodeList.item(index);
				fileExt = new FileExt();
				
				fileExt.parse(fileExtNode, xpath);

				WSClientLibrary.logDebug(methodName + " Inserting the file extension object in the map. " ); 
				extMap.put(fileExt.getExtension(), fileExt);
			}
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}
	
	/**
	 * This method returns <code>FileExt</code> object from map for the
	 * given <code>extn</code>
	 * 
	 * @param extn
	 * @return
	 */
	public FileExt getFileExt(String extn) {
		return (FileExt) extMap.get(
				extn.toUpperCase());
	}
	
	/**
	 * This method checks whether extension is supported or not.
	 * 
	 * @param extn
	 * @return
	 */
	public boolean isSupported(String extn) {
		if (WSClientUtil.isNullOrBlank(extn)) {
			return false;
		}
		if (extMap.get(extn.toUpperCase()) != null) {
			return true;
		}
		return false;
	}
}
