/*
 * Reads server, port and app-name from a url element and formats them through toString as an https
 * URL string, which PsDetails uses to build its URL list. validate performs no checks.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Specification for URL tag in Config file
 */
public class Url
{

    public static final String URL_TAG = "url";

    private static final String SERVER_TAG = "server";

    private static final String PORT_TAG = "port";

    private static final String APP_NAME_TAG = "app-name";

    private static final int DEFAULT_PORT = 0;

    private String server;

    private int port;

    private String appName;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!URL_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { URL_TAG });

        String server, appName;
        int port;

        server = XmlUtil.getString(SERVER_TAG, node, xPath, true, null);
        // All three children use the true flag, and port is read as an int with 0 passed as its
        // default.
        port = XmlUtil.getInt(PORT_TAG, node, xPath, true, DEFAULT_PORT);
        appName = XmlUtil.getString(APP_NAME_TAG, node, xPath, true, null);

        this.server = server;
        this.port = port;
        this.appName = appName;

    }

    public void validate() throws FSHelperException
    {}

    /**
     * @return the url in the https://server:port/app-name format
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("https://");
        builder.append(server);
        builder.append(":");
        builder.append(port);
        builder.append("/");
        builder.append(appName);

        return builder.toString();
    }
}
