/*
 * Reads the rep-code of a repository element and writes it back as the same repository element
 * with one rep-code child. validate performs no checks.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Specifications for Repository tag in the Config file
 */
public class Repository
{

    public static final String REPOSITORY_TAG = "repository";

    private static final String REP_CODE_TAG = "rep-code";

    private String repCode;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!REPOSITORY_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { REPOSITORY_TAG });

        this.repCode = XmlUtil.getString(REP_CODE_TAG, node, xPath, true, null);
    }

    public void validate() throws FSHelperException
    {
    }

    public void appendXml(StringBuilder xmlBuilder)
    {
        xmlBuilder.append(XmlUtil.startTag(Repository.REPOSITORY_TAG));
        // String.valueOf turns a null repCode into the text "null", so the element is written even
        // when no code was loaded.
        xmlBuilder.append(XmlUtil.elementXml(REP_CODE_TAG, String.valueOf(repCode)));
        xmlBuilder.append(XmlUtil.endTag(Repository.REPOSITORY_TAG));

    }
}
