/*
 * Holds one name/value pair read from a param element and writes it back as the same param element
 * with name and value children. validate performs no checks.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Hold one param detail in the Auth info for End User Type
 */
public class Param
{

    public static final String PARAM_TAG = "param";

    private static final String NAME_TAG = "name";

    private static final String VALUE_TAG = "value";

    private String name;

    private String value;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!PARAM_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { PARAM_TAG });

        // Both children are read with the true flag and a null default, and the fields are
        // assigned only after both reads return.
        String name = XmlUtil.getString(NAME_TAG, node, xPath, true, null);
        String value = XmlUtil.getString(VALUE_TAG, node, xPath, true, null);

        this.name = name;
        this.value = value;
    }

    public void validate() throws FSHelperException
    {}

    public void appendXml(StringBuilder xmlBuilder)
    {

        // The output tag names match the ones load reads, so the written XML can be loaded again.
        xmlBuilder.append(XmlUtil.startTag(PARAM_TAG));
        xmlBuilder.append(XmlUtil.elementXml(NAME_TAG, name));
        xmlBuilder.append(XmlUtil.elementXml(VALUE_TAG, value));
        xmlBuilder.append(XmlUtil.endTag(PARAM_TAG));

    }

}
