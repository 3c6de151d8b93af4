/*
 * Parses the helper's XML configuration string and exposes its parts through the Config interface
 * used by the web-service client. load parses the text, requires a fs-helper-config root, builds
 * PsDetails, LoginDetails, SessionPoolConfig and ProxyConfig from child elements, then validates
 * them in turn. The Config methods hand these same objects back as ServerDetails, LoginHandler,
 * ConnectionPoolConfig and ProxyDetails, so they return null until load has succeeded.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.enums.YesNo;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.ws.client.pscp.Config;
import com.obdetor.fs.ws.client.pscp.ConnectionPoolConfig;
import com.obdetor.fs.ws.client.pscp.LoginHandler;
import com.obdetor.fs.ws.client.pscp.ProxyDetails;
import com.obdetor.fs.ws.client.pscp.ServerDetails;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Specifications for <FS-HELPER-CONFIG> tag in config file.
 */
public class FSHelperConfig implements Config
{

    public static final String CONFIG_TAG = "fs-helper-config";

    private static final String APP_PATH_TAG = "app-path";

    private static final String INIT_LOGGER_TAG = "initalize-logger";

    private String appPath;

    private boolean initLogger;

    private PsDetails psDetails;

    private LoginDetails loginDetails;

    private SessionPoolConfig sessionPool;

    private ProxyConfig proxyConfig;

    /**
     * This method loads the fs helper config details from the xml string. It checks if there is any tag for fs helper
     * config. If not, it throws the exception. Then it parses the different nodes in fsHelperConfig tag and validates
     * them.
     * 
     * @param configDetails
     * @throws FSHelperException
     */
    public void load(String configDetails) throws FSHelperException
    {
        // Null or blank input and a document with no root node both raise the same error code.
        if (WSClientUtil.isNullOrBlank(configDetails))
            throw new FSHelperException(-600083);
        Node node = XmlUtil.getRootNode(XmlUtil.parseDocument(configDetails));
        if (node == null)
            throw new FSHelperException(-600083);
        // A new XPath is created for each load call and passed down to every child load.
        XPathFactory factory = XPathFactory.newInstance();
        XPath xPath = factory.newXPath();
        // Parsing must come first, because validateConfig works on the fields that parseConfig has
        // just assigned and would hit null fields otherwise.
        parseConfig(node, xPath);
        validateConfig();
    }

    private void parseConfig(Node node, XPath xPath) throws FSHelperException
    {
        if (!CONFIG_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { CONFIG_TAG });

        String appPath;
        boolean initLogger;
        PsDetails psDetails;
        LoginDetails loginDetails;
        SessionPoolConfig sessionPool;
        ProxyConfig proxyConfig;

        Node tmpNode;

        appPath = XmlUtil.getString(APP_PATH_TAG, node, xPath, true, null);
        initLogger = XmlUtil.getBoolean(INIT_LOGGER_TAG, node, xPath, true, false);

        // ps-details and login-details are looked up with the true flag, while session-pool and
        // proxy-details use false and may be absent. In that case a default-valued object is kept
        // instead of null.
        tmpNode = XmlUtil.selectNode(PsDetails.PS_DETAILS_TAG, node, xPath, true);
        psDetails = new PsDetails();
        psDetails.load(tmpNode, xPath);

        tmpNode = XmlUtil.selectNode(LoginDetails.LOGIN_DETAILS_TAG, node, xPath, true);
        loginDetails = new LoginDetails();
        loginDetails.load(tmpNode, xPath);

        sessionPool = new SessionPoolConfig();
        tmpNode = XmlUtil.selectNode(SessionPoolConfig.SESSION_POOL_TAG, node, xPath, false);
        if (tmpNode != null)
            sessionPool.load(tmpNode, xPath);

        tmpNode = XmlUtil.selectNode(ProxyConfig.PROXY_DETAILS_TAG, node, xPath, false);
        proxyConfig = new ProxyConfig();
        if (tmpNode != null)
            proxyConfig.load(tmpNode, xPath);

        // All fields are set only after every child has loaded, so an exception during parsing
        // leaves the previous configuration intact.
        this.appPath = appPath;
        this.initLogger = initLogger;

        this.psDetails = psDetails;
        this.loginDetails = loginDetails;
        this.sessionPool = sessionPool;
        this.proxyConfig = proxyConfig;

    }

    private void validateConfig() throws FSHelperException
    {

        psDetails.validate();
        loginDetails.validate();
        // sessionPool and proxyConfig are never null here, since parseConfig always creates them.
        // resolveMode sets the proxy mode from the host and port.
        sessionPool.validate();
        proxyConfig.resolveMode();

    }

    public String getAppPath()
    {
        return appPath;
    }

    public boolean isInitLogger()
    {
        return initLogger;
    }

    public LoginDetails getLoginDetails()
    {
        return loginDetails;
    }

    public PsDetails getPsDetails()
    {
        return psDetails;
    }

    public SessionPoolConfig getSessionPool()
    {
        return sessionPool;
    }

    public ProxyConfig getProxyConfig()
    {
        return proxyConfig;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.Config#getProxyDetails()
     */
    public ProxyDetails getProxyDetails()
    {
        // Returns the proxy only when resolveMode found a non-blank host and a positive port. For
        // example, a host with port 0 gives null.
        return proxyConfig.getProxyMode() == YesNo.YES ? proxyConfig : null;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.Config#getServerDetails()
     */
    public ServerDetails getServerDetails()
    {
        return psDetails;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.Config#getLoginHandler()
     */
    public LoginHandler getLoginHandler()
    {
        return loginDetails;
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.Config#getConnectionPoolConfig()
     */
    public ConnectionPoolConfig getConnectionPoolConfig()
    {
        return sessionPool;
    }

}
