/*
 * Reads an auth-details element into a list of Param objects, one for each params/param child in
 * document order. It writes them back out as nested auth-details and params tags. Callers run load
 * first, then validate, then appendXml; the last two only walk the list that load filled.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds Auth Info for End User Type
 */
public class AuthDetails
{

    public static final String AUTH_DETAILS_TAG = "auth-details";

    private static final String PARAMS_TAG = "params";

    /**
     * load appends to this list without clearing it, so entries from repeated load calls on one
     * instance accumulate.
     */
    private List params = new ArrayList();

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!AUTH_DETAILS_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { AUTH_DETAILS_TAG });
        Node tmpNode;
        // Builds the relative path "params/param" from the two tag constants and evaluates it
        // against the auth-details node.
        NodeList params = XmlUtil.getNodeSet(PARAMS_TAG + "/" + Param.PARAM_TAG, node, xPath, true);
        Param param;
        for (int i = 0, len = params.getLength(); i < len; i++)
        {
            tmpNode = params.item(i);
            param = new Param();
            param.load(tmpNode, xPath);
            this.params.add(param);
        }
    }

    public void validate() throws FSHelperException
    {
        Param param;
        for (Iterator iterator = params.iterator(); iterator.hasNext();)
        {
            param = (Param)iterator.next();
            param.validate();
        }
    }

    public void appendXml(StringBuilder xmlBuilder)
    {
        xmlBuilder.append(XmlUtil.startTag(AUTH_DETAILS_TAG));
        xmlBuilder.append(XmlUtil.startTag(PARAMS_TAG));
        Param param;
        for (Iterator iterator = params.iterator(); iterator.hasNext();)
        {
            param = (Param)iterator.next();
            param.appendXml(xmlBuilder);
        }
        xmlBuilder.append(XmlUtil.endTag(PARAMS_TAG));
        xmlBuilder.append(XmlUtil.endTag(AUTH_DETAILS_TAG));
    }
}
