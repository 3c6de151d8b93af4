package com.obdetor.fs.ws.client.util;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class containing many xml helpers
 * 
 * 
 */

public class XmlUtil {

	public static String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UCS2\"?>";

	public static String escapeXml(String xmlString) {
		if (xmlString == null)
			return null;
		// '&' must be replaced first. Otherwise the '&' in the entities added below would be
		// escaped again, and "<" would become "&amp;lt;".
		xmlString = xmlString.replace("&", "&amp;");
		xmlString = xmlString.replace("<", "&lt;");
		xmlString = xmlString.replace(">", "&gt;");
		xmlString = xmlString.replace("\"", "&quot;");
		xmlString = xmlString.replace("'", "&apos;");

		return xmlString;
	}

	public static String unescapeXml(String escapedXml) {
		if (escapedXml == null)
			return null;
		escapedXml = escapedXml.replace("&lt;", "<");
		escapedXml = escapedXml.replace("&gt;", ">");
		escapedXml = escapedXml.replace("&quot;", "\"");
		escapedXml = escapedXml.replace("&apos;", "'");
		// "&amp;" must be decoded last, so "&amp;lt;" becomes the literal text "&lt;" and not "<".
		// Numeric character references are left as they are.
		escapedXml = escapedXml.replace("&amp;", "&");
		return escapedXml;
	}

	/**
	 * parse document from a stream
	 * 
	 * @throws WSClientException
	 */
	public static Document parseDocument(InputStream in)
			throws WSClientException {

		Document ret = null;
		try {

			// The three parseDocument overloads use the same factory settings and should be
			// changed together.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setNamespaceAware(false);
			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws for a feature the parser does not support. That failure is caught
			// below and surfaces as -600001, so no document is parsed.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();

			ret = builder.parse(in);

		} catch (Exception e) {
			// Parser setup, I/O and parse errors all map to -600001 with the cause's message.
			throw new WSClientException(
					-600001,
					new Object[] { e.getMessage() }, e);
		}
		return ret;
	}

	/**
	 * parse document from a file
	 * 
	 * @throws WSClientException
	 */
	public static Document parseDocument(File inputFile)
			throws WSClientException {

		Document ret = null;
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setNamespaceAware(false);
			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			ret = builder.parse(inputFile);
		} catch (Exception e) {
			throw new WSClientException(
					-600001,
					new Object[] { e.getMessage() }, e);
		}
		return ret;
	}

	/**
	 * parse document from a string
	 * 
	 * @throws WSClientException
	 */
	public static Document parseDocument(String xmlString)
			throws WSClientException {

		Document ret = null;
		InputSource is = null;
		try {

			is = new InputSource(new StringReader(xmlString));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			dbf.setNamespaceAware(false);
			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();

			ret = builder.parse(is);

		} catch (Exception e) {
			throw new WSClientException(
					-600001,
					new Object[] { e.getMessage() }, e);
		}
		return ret;
	}

	/**
	 * Reads a long from the text of the given path below parentNode.
	 * 
	 * @throws WSClientException
	 */
	public static long getLong(String name, Node parentNode, XPath x,
			boolean throwExceptionOnFailure, long defaultValue)
			throws WSClientException {
		long ret = 0L;

		Node node = null;
		try {
			// "/text()" is appended, so name must be a path relative to parentNode that selects an
			// element. An element with no text child counts as missing.
			node = (Node) x.evaluate(name + "/text()", parentNode,
					XPathConstants.NODE);
		} catch (Exception e) {
			throw new WSClientException(
					-600002, new Object[] { "long",
							e.getMessage() }, e);
		}

		if (node == null) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600003, new String[] { name });
			else
				return defaultValue;
		}
		String value = node.getNodeValue();

		if (value == null || value.trim().length() == 0) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600004, new String[] {
								value == null ? "" : value, name });
			else
				return defaultValue;
		} else {
			try {
				// The value is not trimmed, so " 42 " fails. An unparseable value always throws
				// -600004, whatever throwExceptionOnFailure says. Only a missing or blank value
				// returns the default.
				ret = Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new WSClientException(
						-600004, new String[] {
								value, name }, e);
			}
		}

		return ret;
	}

	/**
	 * Builds a locale from the "country" and "language" children of
	 * parentNode, if the given path exists.
	 * 
	 * @throws WSClientException
	 */
	public static Locale getLocale(String name, Node parentNode, XPath x,
			boolean throwExceptionOnFailure, Locale defaultValue)
			throws WSClientException {
		Node node = null;
		try {
			// Only the existence of name is tested. The country and language below are read
			// relative to parentNode, not to the node found here.
			node = (Node) x.evaluate(name, parentNode, XPathConstants.NODE);
		} catch (Exception e) {
			throw new WSClientException(
					-600002, new Object[] { "long",
							e.getMessage() }, e);
		}

		if (node == null) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600003, new String[] { name });
			else
				return defaultValue;
		}

		if (defaultValue == null)
			defaultValue = Locale.getDefault();
		String countryName = getString("country", parentNode, x,
				throwExceptionOnFailure, defaultValue.getCountry());

		// Codes are compared case-sensitively with Locale.getISOCountries(), so "US" passes and
		// "us" fails. A code equal to the default's country skips the check.
		if (!countryName.equals(defaultValue.getCountry())) {
			String[] validCountries = Locale.getISOCountries();
			boolean isValidCountry = false;
			for (int i = 0; i < validCountries.length; i++) {
				if (countryName.equals(validCountries[i])) {
					isValidCountry = true;
				}
			}
			if (!isValidCountry) {
				if (throwExceptionOnFailure)
					throw new WSClientException(
							-600003, new String[] { "country" });
				if (defaultValue != null)
					countryName = defaultValue.getCountry();
				else
					countryName = Locale.getDefault().getCountry();
			}
		}

		String languageName = getString("language", parentNode, x,
				throwExceptionOnFailure, defaultValue.getCountry());

		if (!languageName.equals(defaultValue.getLanguage())) {
			String[] validLanguages = Locale.getISOLanguages();
			boolean isValidLanguage = false;
			for (int i = 0; i < validLanguages.length; i++) {
				if (languageName.equals(validLanguages[i])) {
					isValidLanguage = true;
				}
			}
			if (!isValidLanguage) {
				if (throwExceptionOnFailure)
					throw new WSClientException(
							-600003, new String[] { "language" });
				if (defaultValue != null)
					languageName = defaultValue.getLanguage();
				else
					languageName = Locale.getDefault().getLanguage();
			}
		}

		// Language comes first, matching the Locale(language, country) constructor.
		return new Locale(languageName, countryName);
	}

	/**
	 * Reads an int from the text of the given path below parentNode.
	 * 
	 * @throws WSClientException
	 */
	public static int getInt(String name, Node parentNode, XPath x,
			boolean throwExceptionOnFailure, int defaultValue)
			throws WSClientException {
		int ret = 0;

		Node node = null;
		try {
			node = (Node) x.evaluate(name + "/text()", parentNode,
					XPathConstants.NODE);
		} catch (Exception e) {
			throw new WSClientException(
					-600002, new Object[] { "long",
							e.getMessage() }, e);
		}

		if (node == null) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600003, new String[] { name });
			else
				return defaultValue;
		}
		String value = node.getNodeValue();

		if (value == null || value.trim().length() == 0) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600004, new String[] {
								value == null ? "" : value, name });
			else
				return defaultValue;
		} else {
			try {
				// Values outside the int range, such as "3000000000", fail to parse and throw
				// -600004.
				ret = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				throw new WSClientException(
						-600004, new String[] {
								value == null ? "" : value, name }, e);
			}
		}

		return ret;
	}

	/**
	 * Reads the text of the given path below parentNode.
	 * 
	 * @throws WSClientException
	 */
	public static String getString(String name, Node parentNode, XPath x,
			boolean throwExceptionOnFailure, String defaultValue)
			throws WSClientException {
		Node node = null;
		String ret = null;
		try {
			node = (Node) x.evaluate(name + "/text()", parentNode,
					XPathConstants.NODE);
		} catch (Exception e) {
			throw new WSClientException(
					-600002, new Object[] { "String",
							e.getMessage() }, e);
		}

		if (node == null) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600003, new String[] { name });
			else
				return defaultValue;
		}
		// The text is returned untrimmed. A whitespace-only value is treated like a missing one,
		// but reported as -600006.
		ret = node.getNodeValue();

		if (ret == null || ret.trim().length() == 0) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600006, new String[] { name });
			else
				return defaultValue;
		}

		return ret;
	}

	/**
	 * Reads a date in FS format from the text of the given path below
	 * parentNode.
	 * 
	 * @throws WSClientException
	 */
	public static Calendar getCalendar(String name, Node parentNode, XPath x,
			boolean throwExceptionOnFailure, Calendar defaultValue)
			throws WSClientException {
		Node node = null;
		String ret = null;
		try {
			node = (Node) x.evaluate(name + "/text()", parentNode,
					XPathConstants.NODE);
		} catch (Exception e) {
			throw new WSClientException(
					-600002, new Object[] { "long",
							e.getMessage() }, e);
		}

		if (node == null) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600003, new String[] { name });
			else
				return defaultValue;
		}
		ret = node.getNodeValue();

		if (ret == null || ret.trim().length() == 0) {
			if (throwExceptionOnFailure)
				throw new WSClientException(
						-600006, new String[] { name });
			else
				return defaultValue;
		}

		// Only a missing or blank value returns the default. Non-empty text that is not a valid FS
		// date always throws -600007.
		return WSClientDateUtil.getDateFromFSFormat(ret);
	}

	/**
	 * get child node for a given xpath from a given root node.
	 * 
	 * @throws WSClientException
	 */
	public static Node getChildNode(String xpath, Node rootNode, XPath xPath,
			boolean errorOnMissingNode) throws WSClientException {
		String methodName = XmlUtil.class.getName()
				+ " :: getParsedChildNode : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		Node childNode = null;
		try {
			childNode = (Node) xPath.evaluate(xpath, rootNode,
					XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new WSClientException(
					-600008, new Object[] { xpath },
					e);
		}

		// With errorOnMissingNode false a missing node yields null. A bad expression and a missing
		// node share the code -600008.
		if ((childNode == null) && (errorOnMissingNode)) {
			throw new WSClientException(
					-600008, new Object[] { xpath });
		}

		WSClientLibrary.logDebug(methodName + " ENDS. ");
		return childNode;
	}

	/**
	 * @throws WSClientException
	 */
	public static Node getRootNode(Document document)
			throws WSClientException {
		String methodName = XmlUtil.class.getName() + " :: getRootNode : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		return document.getDocumentElement();
	}

	/**
	 * get the nodes for a given xpath from a given root node.
	 * 
	 * @throws WSClientException
	 */
	public static NodeList getNodeSet(String xpath, Node rootNode, XPath xPath,
			boolean errorOnMissingNode) throws WSClientException {
		String methodName = XmlUtil.class.getName() + " :: getNodeSet : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		NodeList nodeList = null;
		try {
			nodeList = (NodeList) xPath.evaluate(xpath, rootNode,
					XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new WSClientException(
					-600008, new Object[] { xpath },
					e);
		}

		// An empty result counts as missing. When errorOnMissingNode is false the empty list is
		// returned as is.
		if ((nodeList == null || nodeList.getLength() == 0)
				&& (errorOnMissingNode)) {
			throw new WSClientException(
					-600008, new Object[] { xpath });
		}

		WSClientLibrary.logDebug(methodName + " ENDS. ");
		return nodeList;
	}

	/**
	 * Replaces the content of the first given tag with asterisks.
	 */
	public static String maskTagContent(String inString, String tag)
			throws WSClientException {
		String methodName = XmlUtil.class.getName()
				+ " :: removeSpecialTag : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// Only the first exact "<tag>" without attributes is matched. The closing tag should be
		// present after it; without one, all that follows is masked. "<pwd>abc</pwd>" with tag
		// "pwd" becomes "<pwd>******</pwd>". The fixed six asterisks also hide the original length.
		int start = inString.indexOf("<" + tag + ">");
		if (start >= 0) {
			int end = inString.indexOf("</" + tag + ">");
			inString = inString.substring(0, start
					+ ("<" + tag + ">").length())
					+ "******" + (end >= 0 ? inString.substring(end) : "");
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
		return inString;
	}

	public static String serialize(Element ele) throws WSClientException {
		String methodName = XmlUtil.class.getName() + " :: serialize : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		try {
			// No indentation and no XML declaration, so the result can be placed inside other XML.
			OutputFormat of = new OutputFormat();
			of.setIndenting(false);
			of.setOmitXMLDeclaration(true);

			ByteArrayOutputStream sw = new ByteArrayOutputStream(1000);
			XMLSerializer ds = new XMLSerializer(sw, of);
			ds.serialize(ele);
			sw.close();

			WSClientLibrary.logDebug(methodName + " ENDS. ");
			return sw.toString("UTF-8");
		} catch (IOException e) {
			// not expected for an in-memory stream
		}
		// Reached only after an IOException, so callers must allow a null result.
		return null;
	}

	public static String serialize(Document doc) throws WSClientException {
		String methodName = XmlUtil.class.getName() + " :: serialize : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		try {
			OutputFormat of = new OutputFormat();
			of.setIndenting(false);
			of.setOmitXMLDeclaration(true);

			ByteArrayOutputStream sw = new ByteArrayOutputStream(1000);
			XMLSerializer ds = new XMLSerializer(sw, of);
			ds.serialize(doc);
			sw.close();

			WSClientLibrary.logDebug(methodName + " ENDS. ");
			return sw.toString("UTF-8");

		} catch (IOException e) {
			// not expected for an in-memory stream
		}
		return null;
	}

	/**
	 * Method to build a xml starttag string
	 */
	public static String startTag(String element) {
		// A null or blank name yields an empty string, so elementXml drops the whole element. The
		// name itself is not escaped.
		if (element == null || element.trim().length() == 0)
			return "";
		else
			return "<" + element + ">";
	}

	/**
	 * Wraps a crypto handler payload, the key and key-digest elements, in its data-enc-key root.
	 */
	public static String wrapWithRoot(String fragment) {
		return startTag("data-enc-key") + fragment + endTag("data-enc-key");
	}

	/**
	 * Method to build an xml end tag string
	 */
	public static String endTag(String element) {
		if (element == null || element.trim().length() == 0)
			return "";
		else
			return "</" + element + ">";
	}

	/**
	 * Method to build a xml string for a given tag and value.
	 */
	public static String elementXml(String element, String content) {
		// Only the content is escaped. Null content gives an empty element: ("name", "A&B") gives
		// "<name>A&amp;B</name>", and ("name", null) gives "<name></name>".
		if (element == null || element.trim().length() == 0)
			return "";
		else
			return startTag(element)
					+ (content != null ? escapeXml(content) : "")
					+ endTag(element);
	}

	/**
	 * Returns a boolean property from node
	 * 
	 * @throws WSClientException
	 */
	public static boolean getBoolean(String name, Node parentNode, XPath xpath,
			boolean throwExceptionOnFailure, boolean defaultValue)
			throws WSClientException {
		// The default is passed as "true" or "false", so a missing value falls through the check
		// below as the default. Matching ignores case. Values such as "yes" or "1" throw or return
		// the default.
		String value = getString(name, parentNode, xpath,
				throwExceptionOnFailure, String.valueOf(defaultValue));
		if ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
			if ("TRUE".equalsIgnoreCase(value)) {
				return true;
			} else {
				return false;
			}
		} else {
			if (throwExceptionOnFailure) {
				throw new WSClientException(
						-600004, new String[] {
								value == null ? "" : value, name });
			}
			return defaultValue;
		}
	}

	/**
	 * get a node for a given xpath from a given root node.
	 * 
	 * @throws WSClientException
	 */
	public static Node selectNode(String xpath, Node rootNode, XPath xPath,
			boolean errorOnMissingNode) throws WSClientException {
		// Same lookup as getChildNode, but without debug logging.
		Node childNode = null;
		try {
			childNode = (Node) xPath.evaluate(xpath, rootNode,
					XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new WSClientException(
					-600008, new Object[] { xpath },
					e);
		}

		if ((childNode == null) && (errorOnMissingNode)) {
			throw new WSClientException(
					-600008, new Object[] { xpath });
		}

		return childNode;
	}
}
