/*
 * Holds optional proxy settings read from a proxy-details element and exposes them through
 * ProxyDetails. Every child is read with the false flag, so missing values fall back to null or
 * port 0. resolveMode must run after load to set proxyMode. FSHelperConfig calls it during
 * validation and uses the result to decide whether to expose this proxy.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.enums.YesNo;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.pscp.ProxyDetails;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Specifications for Proxy Details tag in the Config file
 */
public class ProxyConfig implements ProxyDetails
{

    public static final String PROXY_DETAILS_TAG = "proxy-details";

    private static final String SERVER_TAG = "server";

    private static final String PORT_TAG = "port";

    private static final String USER_TAG = "user";

    private static final String PASSWORD_TAG = "password";

    private static final String BYPASS_LIST_TAG = "bypass-list";

    /**
     * Port 0 is the default for an absent port, and resolveMode treats any port that is not above
     * zero as no proxy.
     */
    private static final int DEFAULT_PORT = 0;

    /**
     * Starts as NO, so an instance whose mode is never resolved reports no proxy.
     */
    private YesNo proxyMode = YesNo.NO;

    private String host;

    private int port;

    private String bypassList;

    private String password;

    private String user;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!PROXY_DETAILS_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { PROXY_DETAILS_TAG });

        String host, bypassList, user, password;
        int port;

        host = XmlUtil.getString(SERVER_TAG, node, xPath, false, null);
        port = XmlUtil.getInt(PORT_TAG, node, xPath, false, DEFAULT_PORT);
        user = XmlUtil.getString(USER_TAG, node, xPath, false, null);
        password = XmlUtil.getString(PASSWORD_TAG, node, xPath, false, null);
        bypassList = XmlUtil.getString(BYPASS_LIST_TAG, node, xPath, false, null);

        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.bypassList = bypassList;

    }

    public void resolveMode() throws FSHelperException
    {

        // YES needs both a non-blank host and a positive port. A host with port 8080 gives YES,
        // while an empty host or a port of 0 or -1 gives NO. User and password play no part in the
        // decision.
        if (!WSClientUtil.isNullOrBlank(host) && port > 0)
            proxyMode = YesNo.YES;
        else
            proxyMode = YesNo.NO;

    }

    /**
     * @return the proxyMode
     */
    public YesNo getProxyMode()
    {
        return proxyMode;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getBypassList()
    {
        return bypassList;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.ProxyDetails#getServer()
     */
    public String getServer()
    {
        return host;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.ProxyDetails#getPort()
     */
    public int getPort()
    {
        return port;
    }

}
