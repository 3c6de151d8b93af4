/*
 * Reads the login-details element, picks which credentials to send according to the user type, and
 * implements LoginHandler to log in, log out and ping over a PSConnection. validate requires
 * whichever optional child matches the user type. Every response goes through parseResponse, which
 * throws on a non-success status. ping also stores the returned session timeout and ps-id on the
 * connection.
 */
package com.obdetor.fs.helper.config;

import com.obdetor.fs.helper.enums.UserType;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.helper.request.ResponseParser;
import com.obdetor.fs.ws.client.core.RequestType;
import com.obdetor.fs.ws.client.pscp.HttpResponseInfo;
import com.obdetor.fs.ws.client.pscp.LoginHandler;
import com.obdetor.fs.ws.client.pscp.PSConnection;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;
import com.obdetor.fs.ws.client.util.WSClientDateUtil;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.util.Calendar;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/*
 * Holds Login Details from the Config file
 */
public class LoginDetails implements LoginHandler
{

    public static final String LOGIN_DETAILS_TAG = "login-details";

    private static final String USER_TYPE_TAG = "user-type";

    /**
     * Passed as the default to XmlUtil.getInt and then mapped through UserType.fromId.
     */
    public static final int defaultUserType = 0;

    private UserType userType;

    private HotfolderCabinet cabinetUser;

    private EndUser endUser;

    // User details built for the login request.
    private String loginPayload;

    public LoginDetails()
    {}

    public void load(Node node, XPath xPath) throws FSHelperException
    {
        if (!LOGIN_DETAILS_TAG.equals(node.getNodeName()))
            throw new FSHelperException(-600008, new Object[] { LOGIN_DETAILS_TAG });

        // Both optional child elements are read whatever the type. Which one is actually needed is
        // checked later in validate.
        int iUserType = XmlUtil.getInt(USER_TYPE_TAG, node, xPath, true, defaultUserType);
        UserType userType = UserType.fromId(iUserType);
        Node tmpNode = null;

        tmpNode = XmlUtil.selectNode(HotfolderCabinet.HOTFOLDER_CABINET_TAG, node, xPath, false);
        HotfolderCabinet cabinetUser = null;
        if (tmpNode != null)
        {
            cabinetUser = new HotfolderCabinet();
            cabinetUser.load(tmpNode, xPath);
        }

        tmpNode = XmlUtil.selectNode(EndUser.END_USER_TAG, node, xPath, false);
        EndUser endUser = null;
        if (tmpNode != null)
        {
            endUser = new EndUser();
            endUser.load(tmpNode, xPath);
        }

        this.userType = userType;
        this.cabinetUser = cabinetUser;
        this.endUser = endUser;
        // Clearing the cached payload makes the next login rebuild it from the newly loaded user
        // data.
        this.loginPayload = null;

    }

    public void validate() throws FSHelperException
    {

        // Only CABINET_USER and END_USER require a child element; any other type passes without
        // checks. A missing required child raises -600006 with its tag name.
        if (userType == UserType.CABINET_USER)
        {
            if (cabinetUser == null)
                throw new FSHelperException(-600006,
                        new Object[] { HotfolderCabinet.HOTFOLDER_CABINET_TAG });
            cabinetUser.validate();
        }
        else if (userType == UserType.END_USER)
        {
            if (endUser == null)
                throw new FSHelperException(-600006,
                        new Object[] { EndUser.END_USER_TAG });
            endUser.validate();
        }
    }

    /**
     * Returns the parser on a success status. A parse failure becomes PSCPException -600085. Any
     * other status becomes a PSCPException carrying that status and the display message, or fixed
     * text when the message is blank.
     */
    private static ResponseParser parseResponse(String xmlResponse) throws PSCPException
    {
        int returnValue = ResponseParser.STATUS_SUCCESS;
        String displayMessage = null;
        ResponseParser responseParser = null;

        // Prepare the response parser
        responseParser = new ResponseParser();
        try
        {
            responseParser.parse(xmlResponse);
        }
        catch (Exception e)
        {
            throw new PSCPException(-600085, new Object[0], e);
        }

        // Get the return value.
        try
        {
            returnValue = responseParser.getReturnValue();
            if (returnValue == ResponseParser.STATUS_SUCCESS)
                return responseParser;

            displayMessage = responseParser.getDisplayMessage();
            if (displayMessage == null || displayMessage.trim().length() == 0)
                displayMessage = "Error while parsing response.could not process the request.";

        }
        catch (Exception e)
        {
            // If getReturnValue throws, returnValue keeps its STATUS_SUCCESS start value and the
            // parser is returned. If only getDisplayMessage throws, the status is thrown with a
            // null message.
            e.printStackTrace();
        }
        if (returnValue != ResponseParser.STATUS_SUCCESS)
            throw new PSCPException(returnValue, displayMessage);
        else
            return responseParser;
    }

    private HttpResponseInfo sendRequest(PSConnection connection, int requestType, String xmlData) throws PSCPException
    {
        return connection.sendRequest(requestType, xmlData);
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.LoginHandler#login(com.obdetor.fs.ws.client.pscp.PSConnection)
     */
    public void login(PSConnection connection) throws PSCPException
    {
        String xmlRequest = null;
        String xmlResponse = null;
        HttpResponseInfo responseInfo;
        xmlRequest = buildLoginRequest();
        // The user type's code serves as the request type for the login call. The response is only
        // checked for success, not read.
        responseInfo = sendRequest(connection, this.userType.getCode(), xmlRequest);

        xmlResponse = responseInfo.getResponseData();
        parseResponse(xmlResponse);
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.LoginHandler#logout(com.obdetor.fs.ws.client.pscp.PSConnection)
     */
    public void logout(PSConnection connection) throws PSCPException
    {
        String xmlRequest = null;
        String xmlResponse = null;
        xmlRequest = createLogoutToken();
        // Logout sends the fixed RT_TERM_SESSION request type, and a non-success response throws.
        xmlResponse = sendRequest(connection, RequestType.RT_TERM_SESSION, xmlRequest).getResponseData();
        parseResponse(xmlResponse);
    }

    /*
     * (non-Javadoc)
     * @see com.obdetor.fs.ws.client.pscp.LoginHandler#ping(com.obdetor.fs.ws.client.pscp.PSConnection)
     */
    public HttpResponseInfo ping(PSConnection connection) throws PSCPException
    {
        String xmlRequest = null;
        String xmlResponse = null;
        ResponseParser responseParser = null;
        HttpResponseInfo responseInfo;
        xmlRequest = createPingToken();
        responseInfo = sendRequest(connection, RequestType.RT_PING, xmlRequest);
        xmlResponse = responseInfo.getResponseData();
        responseParser = parseResponse(xmlResponse);
        String tempValue = null;
        try
        {
            // Reading session-time-out fails with -600002 if the lookup throws, and with -600081
            // if the value is blank or not an integer, such as "abc".
            tempValue = responseParser.selectValue("session-time-out");
        }
        catch (Exception e)
        {
            throw new PSCPException(-600002,
                    new Object[] { "session-time-out", e.getMessage() }, e);
        }
        if (tempValue == null || tempValue.trim().length() == 0)
            throw new PSCPException(-600081, new Object[] { tempValue,
                    "session-time-out" });

        int timeOut = 0;
        try
        {
            timeOut = Integer.parseInt(tempValue);
        }
        catch (NumberFormatException e)
        {
            throw new PSCPException(-600081, new Object[] { tempValue,
                    "session-time-out" });
        }
        // The timeout is stored before ps-id is read, so a later ps-id failure still leaves the
        // new timeout on the connection.
        connection.setTimeOut(timeOut);

        tempValue = null;
        try
        {
            tempValue = responseParser.selectValue("ps-id");
        }
        catch (Exception e)
        {
            throw new PSCPException(-600002,
                    new Object[] { "ps-id", e.getMessage() }, e);
        }
        if (tempValue == null || tempValue.trim().length() == 0)
            throw new PSCPException(-600081, new Object[] { tempValue,
                    "ps-id" });

        connection.setPSId(tempValue);
        return responseInfo;

    }

    /**
     * The ping and logout tokens come from the same no-argument call; only the request type sent
     * with them differs.
     */
    private String createPingToken()
    {
        return FileRequests.buildRequest();
    }

    private String createLogoutToken()
    {
        return FileRequests.buildRequest();
    }

    private String buildLoginRequest()
    {
        StringBuilder details = new StringBuilder();
        appendUserDetails(details);
        // The current time is appended after the user details on every login, so unlike the user
        // XML it is never cached.
        details.append(XmlUtil.elementXml("client-current-time", WSClientDateUtil
                .getDateInFSFormat(Calendar.getInstance())));

        return FileRequests.buildRequest(details.toString());
    }

    /**
     * Only END_USER and CABINET_USER add XML. For any other type the payload is empty. The payload
     * is built on the first login and reused by later ones.
     */
    private void appendUserDetails(StringBuilder builder)
    {
        // A blank cache counts as not built. For types other than END_USER and CABINET_USER, whose
        // payload is empty, the empty string is therefore rebuilt on every call.
        if (!WSClientUtil.isNullOrBlank(loginPayload))
        {
            builder.append(loginPayload);
            return;
        }

        StringBuilder xmlBuilder = new StringBuilder();
        // endUser or cabinetUser is dereferenced directly, so this relies on validate having
        // confirmed that the matching one was loaded.
        if (userType == UserType.END_USER)
            endUser.appendXml(xmlBuilder);
        else if (userType == UserType.CABINET_USER)
            cabinetUser.appendXml(xmlBuilder);

        loginPayload = xmlBuilder.toString();
        builder.append(loginPayload);
    }
}
