/*
 * Reads an end-user element by loading its repository and auth-details children, validates both,
 * and writes them back to XML one after the other with no enclosing end-user tag. load must run
 * before validate or appendXml, since both fields stay null until then.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Holds Repository and Auth Info for End User Type
 */
public class EndUser
{

    public static final String END_USER_TAG = "end-user";

    private Repository repository;

    private AuthDetails authDetails;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!END_USER_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { END_USER_TAG });

        Node tmpNode;

        tmpNode = XmlUtil.selectNode(Repository.REPOSITORY_TAG, node, xPath, true);
        Repository repository = new Repository();
        repository.load(tmpNode, xPath);

        tmpNode = XmlUtil.selectNode(AuthDetails.AUTH_DETAILS_TAG, node, xPath, true);
        AuthDetails authDetails = new AuthDetails();
        authDetails.load(tmpNode, xPath);

        // The fields are assigned only after both children have loaded, so a failure in either
        // load leaves the earlier values in place.
        this.repository = repository;
        this.authDetails = authDetails;
    }

    public void validate() throws FSHelperException
    {
        repository.validate();
        authDetails.validate();
    }

    public void appendXml(StringBuilder xmlBuilder)
    {
        repository.appendXml(xmlBuilder);
        authDetails.appendXml(xmlBuilder);
    }

}
