package com.obdetor.fs.ws.client.pscp;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSExceptionCodes;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;
import com.obdetor.fs.ws.client.pscp.exception.PSCPNoMoreConnectionException;
import com.obdetor.fs.ws.client.pscp.exception.PSCPSessionExpiredException;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class provides communication to policy server.
 */
public class PSConnection implements WSExceptionCodes {

	/**
	 * A session counts as expired this many seconds before the server's timeout, so it is renewed
	 * before the server can drop it mid-request.
	 */
	static final int EXPIRY_MARGIN_SECONDS = 60;

	private final static String PATH_SEPARATOR = "/";
	private static final String SET_COOKIE_HEADER = "Set-Cookie";
	private static final String SESSION_COOKIE_NAME = "JSESSIONID";

	/** Current connection number for generating Unique ID */
	private static int connectionCounter = 0;
	private static final String DEFAULT_SERVER_ID = "EXTERNAL";

	/** Unique Connection Identifier */
	private String id = "";

	/** Configuration for server and proxy details */
	private Config config = null;

	/** Session id with server for current connection */
	private String sessionId = null;

	/** Time of the last activity of the session; it expires timeOut seconds later */
	private Calendar lastActivityTime = null;

	/** Session timeout in sconds */
	private int timeOut = 0;

	/** Policy server URL for new connection */
	private String url = null;

	/** Policy Server ID */
	private String psId = null;

	/** Is connection terminated */
	private boolean terminated;

	private static boolean restarted = false;

	/**
	 * Allocates the connection
	 * 
	 * @param id
	 *            generated Unique Identifier for the connection
	 * @param config
	 *            Configuration for server and proxy details
	 * @param url
	 *            Policy server URL for the connection
	 */
	PSConnection(String id, Config config, String url) {
		this.id = id;
		this.config = config;
		this.sessionId = null;
		this.lastActivityTime = null;
		// The pool default applies until setTimeOut overrides it. lastActivityTime stays null, so a new
		// connection reports itself as expired.
		this.timeOut = config.getConnectionPoolConfig().getDefaultSessionExpiry();
		this.url = url;
		this.terminated = false;
	}

	/**
	 * Logs in to server
	 * 
	 * 
	 * @throws PSCPException
	 *             Exception
	 */
	private void login() throws PSCPException {

		WSClientLibrary.logInternalDebug(getId() + "::" + "Initializing connection.");
		// A connection logs in only once. Any non-blank session id means login has already run.
		if (!WSClientUtil.isNullOrBlank(sessionId)) {
			WSClientLibrary.logInternalDebug(getId() + "::" + "Connection already initialized.");
			throw new PSCPException(ALREADY_INITIALIZED, new Object[] {}, null);
		}

		if (config == null) {
			WSClientLibrary.logInternalDebug(getId() + "::" + "Configuration is null");
			throw new PSCPException(CONFIG_NULL, new Object[] {}, null);
		}

		LoginHandler loginHandler = config.getLoginHandler();
		if (loginHandler == null) {
			throw new PSCPException(LOGIN_HANDLER_NULL, new Object[] {}, null);
		}

		// Fetch session id
		fetchSessionId();

		// Authenticate the session
		try {
			loginHandler.login(this);
		} catch (PSCPException pe) {
			WSClientLibrary.logInternalError(getId() + "::" + "Failed to authenticate the session", pe);
			throw new PSCPException(AUTHENTICATION_FAILED, new Object[] {}, pe);
		}
	}

	/**
	 * Fetches session id from response
	 * 
	 * @throws PSCPException
	 */
	@SuppressWarnings("unchecked")
	void fetchSessionId() throws PSCPException {

		HttpResponseInfo httpResponse = null;

		try {
			httpResponse = config.getLoginHandler().ping(this);
		} catch (PSCPException pe) {
			WSClientLibrary.logInternalError(getId() + "::" + "Failed to ping Policy Server", pe);
			throw pe;
		}

		// Fetch session id from the response
		// During this ping sessionId is still null, so send cannot mistake the new cookie for a
		// session change.
		if (WSClientUtil.isNullOrBlank(sessionId)) {
			WSClientLibrary.logInternalDebug(getId() + "::" + "Fetching Session ID from response");
			Map responseHeaderAttrs = httpResponse.getResponseHeaderAttrs();
			if (responseHeaderAttrs != null) {
				List cookies = (List) responseHeaderAttrs.get(SET_COOKIE_HEADER);
				if (cookies != null) {
					Iterator iterator = cookies.iterator();
					while (iterator.hasNext()) {
						String cookie = (String) iterator.next();
						// This is a prefix match. If several cookies match, the last one in the
						// list sets the session id.
						if (cookie.startsWith(SESSION_COOKIE_NAME)) {
							this.setSessionId(WSClientUtil.parseSessionId(cookie));
						}
					}
				}
			}
		}

		// Rejects a response that has no usable JSESSIONID cookie, so a connection never leaves
		// login without a session.
		if (WSClientUtil.isNullOrBlank(sessionId)) {
			WSClientLibrary.logInternalDebug(getId() + "::" + "Failed to fetch Session identifier");
			throw new PSCPException(SESSION_ID_MISSING, new Object[] {}, null);
		}
	}

	/**
	 * Performs logout
	 * 
	 * @throws PSCPException
	 *             Exception
	 */
	public void terminate() throws PSCPException {
		// The connection is marked terminated before logout, so it stays marked even if logout
		// throws. The finally block clears the session in either case.
		this.terminated = true;

		try {
			WSClientLibrary.logInternalDebug(getId() + ":: " + "Terminating connection");
			config.getLoginHandler().logout(this);
		} catch (PSCPException pe) {
			WSClientLibrary.logInternalError(getId() + "::" + "Failed while logging out ", pe);
			throw new PSCPException(LOGOUT_FAILED, new Object[] {}, pe);
		} finally {
			expireSession();
		}
	}

	/**
	 * Checks is connection is expired
	 */
	boolean isExpired() {
		Calendar now = Calendar.getInstance();
		if (lastActivityTime != null) {
			// lastActivityTime holds the last activity, not the deadline. For example, with timeOut 1800
			// and last activity at T, the session counts as expired from T+1740.
			if (toEpochSeconds(now) >= toEpochSeconds(lastActivityTime) + timeOut - EXPIRY_MARGIN_SECONDS) {
				return true;
			} else {
				return false;
			}
		} else {
			// A connection that has never completed a request, or that was never refreshed, counts
			// as expired.
			return true;
		}
	}

	/**
	 * @return session Id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Sets the sessionId
	 * 
	 * @param sessionId
	 *            session id received on login
	 */
	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns epoch time (in seconds) for given calendar
	 * 
	 * @param calendar
	 *            Calendar object
	 * @return Epoch seconds for the given calendar
	 */
	private long toEpochSeconds(Calendar calendar) {
		// Integer division truncates, so sub-second differences are ignored.
		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * Sets expiry time to request timeout. Thus the session should be treated
	 * as expired. Session id is reset to null.
	 */
	private void expireSession() {
		Calendar expired = Calendar.getInstance();
		// Moving the time back by timeOut makes isExpired return true at once, for any timeOut.
		expired.setTimeInMillis(expired.getTimeInMillis() - toMillis(timeOut));
		setLastActivityTime(expired);
		this.sessionId = null;
	}

	private long toMillis(int seconds) {
		// The long literal avoids int overflow. For example, 3,000,000 seconds times 1000 exceeds
		// 2,147,483,647.
		return seconds * 1000L;
	}

	/** Marks the current time as the last activity of the session */
	private void refreshExpiry() {
		lastActivityTime = Calendar.getInstance();
	}

	/**
	 * @param lastActivityTime
	 *            Time of the last activity of the session
	 */
	private void setLastActivityTime(Calendar lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	/**
	 * Closes input stream
	 * 
	 * @param is
	 *            Input stream
	 */
	private void closeInputStream(InputStream is) {
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (IOException ie) {
			WSClientLibrary.logInternalError(getId() + "::" + "Error while closing Input Stream", ie);
		}
	}

	/**
	 * Closes output stream
	 * 
	 * @param os
	 *            Output stream
	 */
	private void closeOutputStream(OutputStream os) {
		if (os == null) {
			return;
		}
		try {
			os.close();
		} catch (IOException ie) {
			WSClientLibrary.logInternalError(getId() + "::" + "Error while closing Output Stream", ie);
		}
	}

	/**
	 * Reads all the bytes from the input stream
	 * 
	 * @param is
	 *            Input stream
	 * @return Byte array
	 * @throws IOException
	 */
	private byte[] readAllBytes(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int length = 0;
		byte[] buffer = new byte[1024];
		// read returns -1 at end of stream. An empty stream yields an empty array, and a null
		// stream yields null.
		while ((length = is.read(buffer)) > 0) {
			os.write(buffer, 0, length);
		}
		return os.toByteArray();
	}

	/**
	 * Sends request to server and creates response
	 * 
	 * @param locale
	 *            Locale of the request. It is used to identify locale-specific
	 *            headers which are sent with HTTP request, e.g.
	 *            "Accept-Language"
	 * @param httpRequestInfo
	 *            Object containing request header attributes, request data,
	 *            etc. relating to HTTP request
	 * @return Object containing response header attributes, response data, etc.
	 *         relating to HTTP response
	 * @throws PSCPSessionExpiredException
	 *             when server session expires
	 * @throws PSCPException
	 *             when any error occurs
	 */
	public HttpResponseInfo send(Locale locale, HttpRequestInfo httpRequestInfo) throws PSCPSessionExpiredException, PSCPException {

		String methodName = getClass().getName() + "::" + getId() + " :: send ";

		WSClientLibrary.logInternalDebug(methodName + " : Starts");

		// Validate URL
		if (WSClientUtil.isNullOrBlank(url)) {
			WSClientLibrary.logInternalDebug(getId() + "::" + "URL String is empty or null");
			throw new PSCPException(URL_EMPTY, new Object[] {}, null);
		}

		// Validate request
		if (httpRequestInfo == null) {
			WSClientLibrary.logInternalDebug(getId() + "::" + "Http Request is null");
			throw new PSCPException(REQUEST_NULL, new Object[] {}, null);
		}

		// Get resource from header
		// Validate resource url
		String resourceURL = httpRequestInfo.getResourceURL();
		if (WSClientUtil.isNullOrBlank(resourceURL)) {
			WSClientLibrary.logInternalDebug(getId() + ":: " + "Resource URL is empty or null. ");
			throw new PSCPException(RESOURCE_URL_EMPTY, new Object[] {}, null);
		}

		// Merge current and resource URL
		String requestURL = url + resourceURL;

		// Check if URL is valid
		URL urlObj = null;
		try {
			urlObj = new URL(requestURL);
		} catch (MalformedURLException me) {
			WSClientLibrary.logInternalError(getId() + "::" + "Failed to form valid URL", me);
			throw new PSCPException(MALFORMED_URL, new Object[] { requestURL }, me);
		}

		Proxy proxy = null;
		// Get the proxy details from the configuration
		if (config.getProxyDetails() != null) {
			String proxyServer = config.getProxyDetails().getServer();
			// InetSocketAddress rejects ports outside 0 to 65535 with an unchecked exception. The
			// broad catch turns that into INVALID_PROXY.
			int proxyPort = config.getProxyDetails().getPort();

			try {
				// A proxy is used only when a server name is given. Otherwise the connection is
				// direct.
				if (!WSClientUtil.isNullOrBlank(proxyServer)) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, proxyPort));
				}
			} catch (Exception e) {
				WSClientLibrary.logInternalError(getId() + "::" + "Invalid Proxy Details", e);
				throw new PSCPException(INVALID_PROXY, new Object[] {}, e);
			}
		}

		WSClientLibrary.logInternalDebug(methodName + " : MakingConnection");

		HttpsURLConnection httpConnection = null;

		// Open connection with Policy Server
		try {
			if (proxy != null) {
				// The cast requires an https URL. Any other scheme gives a ClassCastException
				// rather than a PSCPException.
				httpConnection = (HttpsURLConnection) urlObj.openConnection(proxy);
			} else {
				httpConnection = (HttpsURLConnection) urlObj.openConnection();
			}
		} catch (IOException ie) {
			WSClientLibrary.logInternalError(getId() + ":: " + "Failed to open Connection", ie);
			throw new PSCPException(OPEN_CONNECTION_FAILED, new Object[] { requestURL }, ie);
		}

		WSClientLibrary.logInternalDebug(methodName + " : MadeConnection");

		// Set header
		Map requestHeaders = httpRequestInfo.getRequestHeaderAttrs();
		if (requestHeaders != null) {
			for (Iterator i = requestHeaders.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				for (int j = 0; j < ((List) entry.getValue()).size(); j++) {
					// addRequestProperty is used instead of setRequestProperty, so every value of
					// a repeated header is kept.
					httpConnection.addRequestProperty((String) entry.getKey(), (String) ((List) entry.getValue()).get(j));
				}
			}
		}

		// set cookie property to logged in session id
		httpConnection.addRequestProperty("Cookie", "JSESSIONID=" + sessionId);

		// Set locale
		if (locale != null) {
			httpConnection.addRequestProperty("Accept-Language", locale.toString());
		}

		WSClientLibrary.logInternalDebug(methodName + " : SetHeader");

		// Set body
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);

		if (httpRequestInfo.getRequestDataInBytes() != null) {
			OutputStream os = null;

			try {
				os = httpConnection.getOutputStream();
			} catch (IOException ie) {
				WSClientLibrary.logInternalError(getId() + "::" + "Failed to open Output Stream", ie);
				throw new PSCPException(OPEN_OUTPUT_FAILED, new Object[] { requestURL }, ie);
			}

			try {
				os.write(httpRequestInfo.getRequestDataInBytes());
			} catch (IOException ie) {
				WSClientLibrary.logInternalError(getId() + "::" + "Failed to write data in Output Stream", ie);
				throw new PSCPException(WRITE_FAILED, new Object[] { requestURL }, ie);
			} finally {
				try {
					// A flush failure is reported as FLUSH_FAILED. It replaces any write failure
					// raised in the try block.
					os.flush();
				} catch (IOException ie) {
					WSClientLibrary.logInternalError(getId() + "::" + "Error while flushing Output Stream", ie);
					throw new PSCPException(FLUSH_FAILED, new Object[] { requestURL }, ie);
				}
				closeOutputStream(os);
			}

		}

		WSClientLibrary.logInternalDebug(methodName + " : SetBody");

		// Send request
		try {
			httpConnection.connect();
		} catch (IOException ie) {
			WSClientLibrary.logInternalError(getId() + "::" + "Failed to connect", ie);
			throw new PSCPException(CONNECT_FAILED, new Object[] { requestURL }, ie);
		}

		WSClientLibrary.logInternalDebug(methodName + " : MadeConnection");

		HttpResponseInfo httpResponseInfo = new HttpResponseInfo();

		// Set response header attributes
		httpResponseInfo.setResponseHeaderAttrs(httpConnection.getHeaderFields());

		// Fetch session id from the response
		String newSessionId = WSClientUtil.getSessionCookie(httpConnection);

		// If session expires, throw PSCPSessionExpiredException with old and
		// new sessionId
		if (sessionId != null && !WSClientUtil.isNullOrBlank(newSessionId) && !newSessionId.equals(sessionId)) {
			// A different cookie from the server means it dropped the old session. Only a
			// connection that already had a session can detect this.
			String oldSessionId = sessionId;
			// Clearing the session first makes isExpired true, so callers can log in again after
			// catching the exception.
			this.expireSession();

			WSClientLibrary.logInternalError(getId() + "::" + "Session has expired.", null);
			throw new PSCPSessionExpiredException(SESSION_EXPIRED, new Object[] { oldSessionId, newSessionId }, null);
		}

		// Read and set response data
		InputStream is = null;
		try {
			is = httpConnection.getInputStream();
			httpResponseInfo.setResponseDataInBytes(readAllBytes(is));
		} catch (IOException te) {

			InputStream errorStream = null;

			try {
				errorStream = httpConnection.getErrorStream();
				// Draining the error stream lets HttpURLConnection reuse the underlying socket.
				// The response body is discarded either way.
				readAllBytes(errorStream);// just to consume the errorstream
			} catch (IOException e) {
				closeInputStream(errorStream);
			}
			throw new PSCPException(READ_RESPONSE_FAILED, new Object[] { requestURL }, te);

		} finally {
			closeInputStream(is);
		}

		// Refresh expiry time
		this.refreshExpiry();

		WSClientLibrary.logInternalDebug(methodName + " : End");

		return httpResponseInfo;
	}

	/**
	 * Gets the Connection id
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the time out
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Gets URL used by the Connection
	 * 
	 * @return url
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Sets URL used by the Connection
	 * 
	 * @param url
	 *            URL used
	 */
	void setURL(String url) {
		this.url = url;
	}

	/**
	 * Returns associated Policy Server ID
	 * 
	 * @return psId
	 */
	public String getPSId() {
		return psId;
	}

	/**
	 * Sets associated Policy Server ID
	 * 
	 * @param psId
	 *            Policy Server ID
	 */
	public void setPSId(String psId) {
		this.psId = psId;
	}

	/**
	 * @return the terminated
	 */
	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Returns the next Connection number
	 * 
	 * @return Connection number
	 */
	private static int nextConnectionNumber() {
		// The number is taken, then incremented, so ids start at 0.
		return connectionCounter++;
	}

	/**
	 * Makes calls to policy server specified by URL
	 * 
	 * @param serverId
	 *            Policy Server Id
	 * @param config
	 *            Configuration for server and proxy details
	 * @param url
	 *            Service URL to be used by the new Connection
	 * @return Object PSConnection Object
	 * @throws PSCPException
	 *             Exception
	 */
	private static PSConnection createConnection(String serverId, Config config, String url) throws PSCPException {

		// Generate unique id
		serverId = WSClientUtil.isNullOrBlank(serverId) ? DEFAULT_SERVER_ID : serverId;
		// The id takes the form "serverId:number", for example "EXTERNAL:0".
		String id = serverId + ":" + nextConnectionNumber();

		// Instantiate and setup connection
		PSConnection connection = new PSConnection(id, config, url);
		connection.login();
		return connection;
	}

	public static PSConnection getInstance(String serverId, Config config, String url) throws PSCPException {

		// Get connection from pool or create new
		PSConnection connection = null;

		PSCPException exception = null;

		serverId = WSClientUtil.isNullOrBlank(serverId) ? PSConnection.DEFAULT_SERVER_ID : serverId;
		try {
			// The given URL is tried first. Any failure here, including
			// PSCPNoMoreConnectionException, falls through to the other URLs.
			connection = PSConnection.createConnection(serverId, config, url);
		} catch (PSCPException pe) {
			exception = pe;
			WSClientLibrary.logInternalError(serverId + ":: Could not create connection with current URL : " + url, pe);
		}

		if (connection != null) {

			return connection;
		}

		// Try with other URLs
		List urls = config.getServerDetails().getURLs();
		Iterator iter = null;

		if (urls != null && !urls.isEmpty()) {
			WSClientLibrary.logInternalDebug(serverId + ":: Trying to connect using '" + urls.size() + "' URLs configured in Server Details.");
			iter = urls.iterator();

			while (iter.hasNext()) {
				String otherUrl = (String) iter.next();
				// The URL already tried is skipped.
				if (!url.equals(otherUrl)) {
					try {
						connection = PSConnection.createConnection(serverId, config, otherUrl);
						if (connection != null) {
							WSClientLibrary.logInternalDebug(serverId + ":: Got connection with policy server."
									+ "Returning the connection with URL: " + otherUrl);
							break;
						}
					} catch (PSCPNoMoreConnectionException pe) {
						// During fallback, running out of connections stops the search immediately
						// instead of trying the remaining URLs.
						throw pe;
					} catch (PSCPException pe) {
						exception = pe;
						WSClientLibrary.logInternalError(serverId + ":: Could not create connection with URL: " + otherUrl, pe);
					}
				}
			}
		}

		// If every URL fails, the exception from the last attempt is thrown.
		if (connection == null && exception != null) {
			throw exception;
		}

		return connection;
	}

	/**
	 * Makes requests call and fetches response.
	 * 
	 * @param requestType
	 *            Request type
	 * @param requestData
	 *            Request Data in String
	 * @return HttpResponseInfo Object to READ the Response
	 * @throws PSCPException
	 *             Exception
	 */
	public HttpResponseInfo sendRequest(int requestType, String requestData) throws PSCPException {

		String methodName = this.getClass().getName() + " :: sendRequest";

		WSClientLibrary.logInternalDebug(methodName + " STARTS");
		// Setup Http Request
		HttpRequestInfo httpRequestInfo = new HttpRequestInfo();
		// The request type becomes a path parameter. For example, type 5 gives
		// "/services/filesecure;type=5".
		httpRequestInfo.setResourceURL("/services/filesecure;type=" + requestType);
		httpRequestInfo.setRequestData(requestData);

		HttpResponseInfo httpResponseInfo = null;

		WSClientLibrary.logInternalInfo("sending the request to policy server.");

		// Send request to Policy Server
		httpResponseInfo = send(Locale.getDefault(), httpRequestInfo);

		WSClientLibrary.logInternalDebug(methodName + " ENDS");

		return httpResponseInfo;
	}

}
