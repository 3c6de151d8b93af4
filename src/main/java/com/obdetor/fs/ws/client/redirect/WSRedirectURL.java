package com.obdetor.fs.ws.client.redirect;

import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * This class facilitates in building the redirection URL.<br> Redirection URL is needed by client applications to launch
 * FileSecure Portal page. The URL built by this class will contain the supported Portal application page(based on the request type
 * given) along with the required parameters for FileSecure Portal to work with.
 * <p/>
 * The supported pages are : 
 * 
 * <br>
 *    Add Credential
 * <br>
 *    Edit Credential
 * <br>
 *    View File Details
 * <br>
 * 	  Re-Distribute File
 * <br>
 * 	  View the ActivityLog for a file
 * <br>
 * 	  Transfer Ownership
 * <br>
 * 	  PSHome Page
 * 
 */
public class WSRedirectURL
{

    /**
     * URL of the handler page to which request will be forwarded.
     */
    private static final String HANDLER_PAGE = "PSDCWebRequestHandler.do";

    /**
     * Field Constant for request type parameter.
     */
    private static final String REQUEST_TYPE_PARAM = "psp_request_type";

    /**
     * Field Constant for displaying Logout button parameter.
     */
    private static final String DISPLAY_LOGOUT_PARAM = "psp_display_logout";

    /**
     * Field Constant for closing the window after Task paramater.
     */
    private static final String CLOSE_AFTER_TASK_PARAM = "psp_close_after_task";

    /**
     * Field constant for displaying Repository Initial filter parameter.
     */
    private static final String REPOSITORY_FILTER_PARAM = "psp_repository_filter";

    /**
     * Session Token parameter.
     */
    private static final String SESSION_TOKEN_PARAM = "psp_session_token";

    /**
     * Filter constant for no filter.
     */
    private static final int NO_FILTER = -1;

    /**
     * Filter Constant for showing all repositories.
     */
    public static final int PSP_REPOSITORY_FILTER_SHOW_ALL = 0;

    /**
     * Filter Constant for showing only SYS_REPO repositories.
     */
    public static final int PSP_REPOSITORY_FILTER_SHOW_ONLY_SYS_REPO = 1;

    /**
     * Filter Constant for skipping SYS_REPO repositories.
     */
    public static final int PSP_REPOSITORY_FILTER_SKIP_SYS_REPO = 2;

    /**
     * Credential Id param.
     */
    private static final String CREDENTIAL_ID_PARAM = "psp_selected_credential_id";

    /**
     * File Id param.
     */
    private static final String FILE_ID_PARAM = "psp_selected_file_id";

    /**
     * Request Types :
     */
    private static final String ADD_CREDENTIAL_TYPE = "3";

    private static final String VIEW_FILE_DETAILS_TYPE = "5";

    private static final String REDISTRIBUTE_FILE_TYPE = "6";

    private static final String VIEW_ACTIVITY_LOG_TYPE = "7";

    private static final String REQUEST_TYPE_8 = "8";

    private static final String EDIT_CREDENTIAL_TYPE = "9";

    private static final String PSHOME_TYPE = "10";

    private static final String TRANSFER_OWNERSHIP_TYPE = "11";

    /**
     * Base URL of the Portal application.
     */
    private String baseURL = null;
    /**
     * When set, this is sent as a ;jsessionid path parameter, and, if not blank, also as the
     * psp_session_token query parameter.
     */
    private String sessionId = null;

    // ////////////Utility methods////////////////////

    private String appendSessionId(String url)
    {
            if(sessionId != null)
            {
                    // A path parameter, so it must be appended to the path before the "?" that
                    // starts the query string.
                    url += (";jsessionid=" + sessionId);
            }
            return url;
    }

    private String getHandlerURL()
    {
            return appendSessionId(this.baseURL + "/" + HANDLER_PAGE);
    }

    /**
     * Constructor.
     *
     * @param baseURL - : base URL of the Portal application
     * @param sessionId - : session id appended to the URL, may be null
     */
    public WSRedirectURL(String baseURL, String sessionId)throws WSClientException 
    {
        if( baseURL == null || baseURL.trim().length() == 0)
        {
            // A null base URL is reported as "" in the exception arguments.
            throw new WSClientException(-600039, new Object[]{baseURL==null?"":baseURL});
        }

        // Used as given. Example: base "x" with session "s" gives handler URL
        // "x/PSDCWebRequestHandler.do;jsessionid=s". A trailing slash on the base would give "//".
        this.baseURL = baseURL;
    	this.sessionId = sessionId;
    }

    /**
     * Converts the boolean value to 1 or 0 if true or false.
     *
     * @param flagValue
     * @return integer 1 or 0.
     */
    private int booleanToInt(boolean flagValue)
    {
        return flagValue ? 1 : 0;
    }

    private void validateRepositoryFilter(int repositoryFilter) throws WSClientException
    {
        // Only 0, 1 and 2 pass. NO_FILTER (-1) is rejected here, although buildRedirectURL accepts
        // it to mean "omit the filter".
        if(repositoryFilter != PSP_REPOSITORY_FILTER_SHOW_ALL &&
                repositoryFilter != PSP_REPOSITORY_FILTER_SHOW_ONLY_SYS_REPO &&
                repositoryFilter != PSP_REPOSITORY_FILTER_SKIP_SYS_REPO)
        {
            throw new WSClientException(-600004, new Object[]{ Integer.valueOf(repositoryFilter), "Repository Filter."});
        }
    }

    /**
     * Builds the redirection url.
     *
     * @param requestType        - : type of the request, determines which PC page needs to be loaded.
     * @param repositoryFilter   - : if it is one of the repository filter constants it adds the repository filter parameter to the URL.
     * @param displayLogout      - : flag to determine if log out button needs to be shown.
     * @param closeAfterTaskFlag - : flag to determine if window needs to be closed upon completion of task page.
     * @param extraParams        - : Map of extra key , value parameters.
     * @return the redirection URL
     */
    private String buildRedirectURL(String requestType, int repositoryFilter, boolean displayLogout, boolean closeAfterTaskFlag, Map extraParams)
    {

        // Example: session "s", type "9", credential 42, logout true, close false, NO_FILTER gives
        // "x/PSDCWebRequestHandler.do;jsessionid=s?psp_session_token=s&psp_request_type=9&psp_selected_credential_id=42&psp_display_logout=1&psp_close_after_task=0".
        StringBuffer url = new StringBuffer(getHandlerURL());

        //adding TOKEN
        url.append("?");
        if(!WSClientUtil.isNullOrBlank(this.sessionId))
        {
        	// The trailing "&" is needed because the request type parameter always follows.
        	url.append(SESSION_TOKEN_PARAM+"="+this.sessionId);
        	url.append("&");
        }

        //Adding Request type
        url.append(REQUEST_TYPE_PARAM + "=" + requestType);
        // Entries whose key or value is null or blank are skipped. Only values are URL-encoded;
        // keys are appended verbatim. HashMap iteration order decides where extra parameters
        // appear.
        if (extraParams != null && !extraParams.isEmpty())
        {
            Set keys = extraParams.keySet();
            String key = null;
            String value = null;
            for (Iterator iterator = keys.iterator(); iterator.hasNext();)
            {
                key = (String) iterator.next();
                if(key == null || key.trim().length() <=0)
                {
                    continue;
                }
                value = (String) extraParams.get(key);
                if(value == null || value.trim().length() <=0)
                {
                    continue;
                }
                url.append("&");
                url.append(key + "=" + urlEncode(value));
            }
        }
        url.append("&");
        /**
         * 0 - no logout button
         * 1 - display logout button
         */
        url.append(DISPLAY_LOGOUT_PARAM + "=" + booleanToInt(displayLogout));
        url.append("&");
        /**
         * 0 - do not close automatically
         * 1 - close after portal task
         */

        url.append(CLOSE_AFTER_TASK_PARAM + "=" + booleanToInt(closeAfterTaskFlag));
        // Any other value, including NO_FILTER, leaves the filter parameter out entirely.
        if (repositoryFilter == PSP_REPOSITORY_FILTER_SHOW_ALL
                || repositoryFilter == PSP_REPOSITORY_FILTER_SHOW_ONLY_SYS_REPO
                || repositoryFilter == PSP_REPOSITORY_FILTER_SKIP_SYS_REPO)
        {
            url.append("&");
            url.append(REPOSITORY_FILTER_PARAM + "=" + repositoryFilter);
        }
        return url.toString();
    }

    private final static String urlEncode(String val)
    {
        try
        {
            // Form encoding, so a space becomes "+". Every Java platform must support UTF-8, so
            // the catch is not expected to run.
            return URLEncoder.encode(val, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            URLEncoder.encode(val);
            return val;
        }
    }

    /**
     * Affects both the jsessionid and the token of URLs built after this call; null drops both.
     */
    public void setSesionId(String sessionId) 
    {
    	this.sessionId = sessionId;
	}

	/**
	 * Only the PSHome URL carries a repository filter, and it is validated first. The other
	 * builders pass NO_FILTER.
	 */
	public String getRedirectURLForPSHome(int repositoryFilter, boolean displayLogout, boolean closeAfterTaskFlag) throws WSClientException
    {
        validateRepositoryFilter(repositoryFilter);
        return buildRedirectURL(PSHOME_TYPE, repositoryFilter, displayLogout, closeAfterTaskFlag, null);
    }

    public String getRedirectURLForAddCredential(boolean displayLogout, boolean closeAfterTaskFlag)
    {
        return buildRedirectURL(ADD_CREDENTIAL_TYPE, NO_FILTER, displayLogout, closeAfterTaskFlag, null);
    }

    public String getRedirectURLForEditCredential(long credentialId, boolean displayLogout, boolean closeAfterTaskFlag)
    {
        Map extraParams = new HashMap();
        // Sent as a decimal string, e.g. 42 becomes psp_selected_credential_id=42.
        extraParams.put(CREDENTIAL_ID_PARAM, String.valueOf(credentialId));
        return buildRedirectURL(EDIT_CREDENTIAL_TYPE, NO_FILTER, displayLogout, closeAfterTaskFlag, extraParams);
    }

    public String getRedirectURLForViewFileDetails(long fileId, boolean displayLogout, boolean closeAfterTaskFlag)
    {
        Map extraParams = new HashMap();
        extraParams.put(FILE_ID_PARAM, String.valueOf(fileId));

        return buildRedirectURL(VIEW_FILE_DETAILS_TYPE, NO_FILTER, displayLogout, closeAfterTaskFlag, extraParams);
    }

    public String getRedirectURLForRedistributeFile(long fileId, boolean displayLogout, boolean closeAfterTaskFlag)
    {
        Map extraParams = new HashMap();
        extraParams.put(FILE_ID_PARAM, String.valueOf(fileId));

        return buildRedirectURL(REDISTRIBUTE_FILE_TYPE, NO_FILTER, displayLogout, closeAfterTaskFlag, extraParams);
    }

    public String getRedirectURLForViewActivityLogForFile(long fileId, boolean displayLogout, boolean closeAfterTaskFlag)
    {
        Map extraParams = new HashMap();
        extraParams.put(FILE_ID_PARAM, String.valueOf(fileId));

        return buildRedirectURL(VIEW_ACTIVITY_LOG_TYPE, NO_FILTER, displayLogout, closeAfterTaskFlag, extraParams);
    }

    public String getRedirectURLForTransferOwnership(long fileId,boolean displayLogout, boolean closeAfterTaskFlag)throws WSClientException {
        Map extraParams = new HashMap();
        extraParams.put(FILE_ID_PARAM, String.valueOf(fileId));

        return buildRedirectURL(TRANSFER_OWNERSHIP_TYPE, NO_FILTER, displayLogout, closeAfterTaskFlag, extraParams);
    }


}
