/*
 * Holds the connection pool's maximum size and default session expiry, read from an optional
 * session-pool element, and exposes them as ConnectionPoolConfig. Without a load call the defaults
 * of 10 and 900 stay in force. validate rejects any value that is zero or negative.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.pscp.ConnectionPoolConfig;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Specifications for Session Pool tag in the config file
 */
public class SessionPoolConfig implements ConnectionPoolConfig
{

    public static final String SESSION_POOL_TAG = "session-pool";

    private static final String MAX_SIZE_TAG = "max-size";

    private static final String DEFAULT_TIMEOUT_TAG = "default-session-timeout";

    private static final int DEFAULT_MAX_SIZE = 10;

    private static final int DEFAULT_SESSION_TIMEOUT = 900;

    private static final int MIN_VALUE = 0;

    /**
     * The timeout floor equals MIN_VALUE, so both checks use zero as the exclusive lower bound.
     */
    private static final int MIN_TIMEOUT = MIN_VALUE;

    private int maxPoolSize = DEFAULT_MAX_SIZE;

    private int defaultSessionExpiry = DEFAULT_SESSION_TIMEOUT;

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!SESSION_POOL_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { SESSION_POOL_TAG });

        int maxSize, defaultTimeout;

        // Both children use the false flag with their defaults passed in, so a session-pool
        // element that lacks one child keeps that child's default.
        maxSize = XmlUtil.getInt(MAX_SIZE_TAG, node, xPath, false, DEFAULT_MAX_SIZE);
        defaultTimeout = XmlUtil.getInt(DEFAULT_TIMEOUT_TAG, node, xPath, false, DEFAULT_SESSION_TIMEOUT);

        this.maxPoolSize = maxSize;
        this.defaultSessionExpiry = defaultTimeout;

    }

    public void validate() throws FSHelperException
    {

        // Error -600004 carries the bad value and its tag name. A max-size of 0 or a timeout of -5
        // fails, while 1 passes.
        if (maxPoolSize <= MIN_VALUE)
            throw new FSHelperException(-600004, new Object[] { maxPoolSize,
                    MAX_SIZE_TAG });
        if (defaultSessionExpiry <= MIN_TIMEOUT)
            throw new FSHelperException(-600004, new Object[] {
                    defaultSessionExpiry, DEFAULT_TIMEOUT_TAG });

    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.ConnectionPoolConfig#getDefaultSessionExpiry()
     */
    public int getDefaultSessionExpiry()
    {
        return defaultSessionExpiry;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.ConnectionPoolConfig#getMaxPoolSize()
     */
    public int getMaxPoolSize()
    {
        return maxPoolSize;
    }

}
