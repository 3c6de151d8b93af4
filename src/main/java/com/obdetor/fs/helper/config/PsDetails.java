/*
 * Reads a ps-details element into a list of Url objects, one for each urls/url child in document
 * order, and serves them as ServerDetails. getURLs builds a new list of formatted URL strings on
 * each call, so callers can change that list without touching the stored Url objects.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.pscp.ServerDetails;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Holds <ps-details> tag details in the FS Helper config file
 */
public class PsDetails implements ServerDetails
{

    public static final String PS_DETAILS_TAG = "ps-details";

    private static final String URLS_TAG = "urls";

    /**
     * Created in the constructor. load appends to it, so repeated loads add to the same list.
     */
    private List urls;

    public PsDetails()
    {
        urls = new ArrayList();
    }

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!PS_DETAILS_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { PS_DETAILS_TAG });

        Url url;
        NodeList urls = XmlUtil.getNodeSet(URLS_TAG + "/" + Url.URL_TAG, node, xPath, true);
        Node tmpNode;
        for (int i = 0, len = urls.getLength(); i < len; i++)
        {
            tmpNode = urls.item(i);
            url = new Url();
            url.load(tmpNode, xPath);
            this.urls.add(url);
        }

    }

    public void validate() throws FSHelperException
    {

        for (Iterator iterator = urls.iterator(); iterator.hasNext();)
        {
            Url url = (Url)iterator.next();
            url.validate();
        }

    }

    public List getURLs()
    {
        List list = new ArrayList();

        for (Iterator iterator = urls.iterator(); iterator.hasNext();)
        {
            Url url = (Url)iterator.next();
            list.add(url.toString());
        }
        return list;
    }
}
