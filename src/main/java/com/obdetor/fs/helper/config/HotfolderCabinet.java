/*
 * Reads a hotfolder-cabinet element's id and passphrase and writes them back inside a file-server
 * element, so the wrapper tag that is read differs from the one that is written. validate performs
 * no checks.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Holds Cabinet User Info for Cabinet User Type
 */
public class HotfolderCabinet
{

    public static final String HOTFOLDER_CABINET_TAG = "hotfolder-cabinet";

    private static final String ID_TAG = "id";

    private static final String PASSPHRASE_TAG = "passphrase";

    private static final String FILE_SERVER_TAG = "file-server";

    private String id;

    private String passphrase;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!HOTFOLDER_CABINET_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { HOTFOLDER_CABINET_TAG });

        // Both values are read with the true flag and a null default, and they are assigned to
        // fields only after both reads return.
        String id = XmlUtil.getString(ID_TAG, node, xPath, true, null);
        String passphrase = XmlUtil.getString(PASSPHRASE_TAG, node, xPath, true, null);

        this.id = id;
        this.passphrase = passphrase;

    }

    public void validate() throws FSHelperException
    {}

    public void appendXml(StringBuilder xmlBuilder)
    {
        // The output is wrapped in file-server, not hotfolder-cabinet, so this XML cannot be fed
        // back to load.
        xmlBuilder.append(XmlUtil.startTag(FILE_SERVER_TAG));
        xmlBuilder.append(XmlUtil.elementXml(ID_TAG, id));
        xmlBuilder.append(XmlUtil.elementXml(PASSPHRASE_TAG, passphrase));
        xmlBuilder.append(XmlUtil.endTag(FILE_SERVER_TAG));
    }
}
