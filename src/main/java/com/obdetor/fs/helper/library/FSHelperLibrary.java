package com.obdetor.fs.helper.library;

import com.obdetor.fs.helper.config.FSHelperConfig;
import com.obdetor.fs.helper.enums.ProtectionType;
import com.obdetor.fs.helper.env.HostDetails;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.core.RequestType;
import com.obdetor.fs.ws.client.pscp.HttpResponseInfo;
import com.obdetor.fs.ws.client.pscp.PSConnection;
import com.obdetor.fs.ws.client.pscp.PSConnectionPool;
import com.obdetor.fs.ws.client.pscp.exception.PSCPException;
import com.obdetor.fs.ws.client.pscp.exception.PSCPSessionExpiredException;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;
import com.obdetor.fs.ws.client.version.Version;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Main class for the File Secure Helper Library. {@link FSHelperLibrary}
 * 
 */
public class FSHelperLibrary {
	/**
	 * This field holds the value true if the library is initialized,false otherwise.
	 */
	private static volatile boolean initialized = false;

	/**
	 * This field holds value for configuration parameters. {@link FSHelperConfig}
	 */
	private static FSHelperConfig config = null;

	/**
	 * This field holds the connection pool for underlying PS server. {@link PSConnectionPool}
	 */
	private static PSConnectionPool connectionPool = null;

	/**
	 * This will be used as lock for synchronizing data resources.
	 */
	private static String syncLock = "SYNC_VARIABLE";

	/**
	 * This field holds the value true if the library is terminated,false otherwise. This will be false
	 * by default.
	 */
	private static volatile boolean terminated = false;

	/**
	 * Function to initialize the Helper Library. This function must be called only once at the
	 * application startup.
	 * 
	 * @param appPath
	 *   --> application location of the application.
	 * 
	 * @throws FSHelperException
	 */
	public static void initialize(String appPath) throws FSHelperException {
		// Must be called before any other operation except getVersion. A repeat call returns at
		// once while the library is initialized.
		String logPrefix = "FSHelperLibrary::initialize";
		// Unlocked fast path. The flag is checked again under the lock, so two concurrent callers
		// cannot both build a pool.
		if (initialized) {
			logDebug(logPrefix + "Library is already initialized.");
			return;
		}

		synchronized (syncLock) {
			if (!initialized) {
				try {
					// This local config shadows the static field. The static state is set only
					// after every step succeeds, so a failure leaves the library uninitialized and
					// initialize can be called again.
					FSHelperConfig config = new FSHelperConfig();
					config.load(appPath);

					// The pool is created and validated first, so a pool that fails validation
					// stops initialization before WSClientLibrary.initialize is called.
					PSConnectionPool localCP = PSConnectionPool.newInstance(config);
					localCP.validateInitialize();
					try {
						WSClientLibrary.initialize(config.getAppPath(), config.isInitLogger());
					} catch (FSHelperException exSec) {
						// Shuts the validated pool down so a failed client start does not leave it
						// open. A failure here is only logged; the client's exception is the one
						// thrown.
						try {
							localCP.terminate();
						} catch (PSCPException e1) {
							logError(logPrefix + "Error while terminating connection: " + e1.getMessage(), e1);
						}
						throw exSec;
					}
					// Published only once both the pool and the client are up.
					FSHelperLibrary.config = config;
					connectionPool = localCP;
					initialized = true;
					// Cleared so the library is usable again after an earlier terminate.
					terminated = false;

					logInfo(logPrefix + "Successfully Initialized helper library.");
				} catch (FSHelperException ex) {
					logError(logPrefix + ex.getMessage(), ex);
					throw ex;
				}
			}
		}// end of synchronized block.
	}

	/**
	 * Function to terminate the Helper Library. This function must be called only once at the end of
	 * the execution of the application.
	 * 
	 * @throws FSHelperException
	 */
	public static void terminate() throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: terminate";
		logDebug(logPrefix + " STARTS");
		// Set before waiting for the lock, so calls that check ensureNotTerminated fail at once
		// with -600087 while termination is in progress.
		terminated = true;
		synchronized (syncLock) {
			// Terminating a library that is not initialized fails with -600086.
			ensureInitialized();

			// Failures are collected rather than thrown, so WSClientLibrary.terminate and reset still run
			// when the pool fails to close.
			List exceptions = new ArrayList();
			try {
				connectionPool.terminate();
			} catch (FSHelperException ex) {
				exceptions.add(ex);
			}

			try {
				WSClientLibrary.terminate();
			} catch (FSHelperException ex) {
				exceptions.add(ex);
			}

			// Runs even when a step failed, so the library ends uninitialized either way and can
			// be initialized again.
			reset();

			if (null != exceptions && !exceptions.isEmpty()) {
				// All collected failures are reported as one -600082 exception.
				FSHelperException combinedException = FileRequests.combineExceptions(-600082, exceptions, null);
				logError(combinedException.getMessage(), combinedException);
				throw combinedException;
			}
			logInfo(logPrefix + "successfully terminated the helper library.");

		} // end of synchronized block.
		logDebug(logPrefix + " ENDS");
	}

	/**
	 * Returns true if library is initialized,false otherwise.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns true if the library is terminated, false otherwise.
	 */
	public static boolean isTerminated() {
		return terminated;
	}

	/**
	 * This function creates a new PSConnection to the underlying PS Server.
	 * <p>
	 * 
	 * The caller of this function is responsible to close the connection using
	 * {@link FSHelperLibrary#releasePSConnection(PSConnection)}.An exception will be thrown in case
	 * of any error.
	 * </p>
	 * 
	 * @return newly created {@link PSConnection} to underlying PS Server.
	 * @throws FSHelperException
	 */
	public static PSConnection createPSConnection() throws FSHelperException {
		// Builds a connection outside the pool. releasePSConnection therefore terminates it
		// instead of returning it to the pool.
		String logPrefix = "FSHelperLibrary :: createPSConnection";
		logDebug(logPrefix + " STARTS");
		PSConnection result = null;
		try {
			ensureInitialized();
			ensureNotTerminated();

			// Starts from the last URL that worked and then stores the URL actually reached, so
			// later connections try that one first.
			String lastAccessibleURL = connectionPool.getLastAccessibleURL();
			logDebug(logPrefix + "Got the last accessible URL: " + lastAccessibleURL);

			result = PSConnection.getInstance(null, config, lastAccessibleURL);
			logDebug(logPrefix + "successfully got connection with URL: " + result.getURL());
			logDebug(logPrefix + "Setting the last accessible URL: " + result.getURL());
			connectionPool.setLastAccessibleURL(result.getURL());

		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}
		logInfo(logPrefix + "Created connection with URL: " + result.getURL());
		logDebug(logPrefix + " ENDS");
		return result;
	}

	/**
	 * This function returns a connection from pool to the caller.
	 * <p>
	 * 
	 * The caller of this function is responsible to release the connection using
	 * {@link FSHelperLibrary#releasePSConnection(PSConnection)}.An exception will be thrown in case
	 * of any error.
	 * </p>
	 * 
	 * @return Connection from pool.
	 * @throws FSHelperException
	 */
	public static PSConnection getPSConnection() throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: getPSConnection";
		logDebug(logPrefix + " STARTS");
		ensureInitialized();
		ensureNotTerminated();

		PSConnection result = null;
		try {
			// The caller owns the returned pooled connection and must hand it to
			// releasePSConnection.
			result = connectionPool.getPSConnection(true);
		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}

		logDebug(logPrefix + " ENDS");
		logInfo(logPrefix + "Returning connection with URL: " + result.getURL());
		return result;
	}

	/**
	 * This function taken an {@link PSConnection} instance to return back to the pool.
	 * 
	 * @param connection
	 *            {@link PSConnection}
	 * @throws FSHelperException
	 */
	public static void releasePSConnection(PSConnection connection) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: releasePSConnection";
		logDebug(logPrefix + " STARTS");

		// return in case of null.
		if (null == connection) {
			logDebug(logPrefix + "connection is null.returning from function.");
			return;
		}

		// If connection was pooled , release back. Otherwise, terminate it.
		if (null != connectionPool && connectionPool.isPooledConnection(connection)) {
			logDebug(logPrefix + "releasing pooled connection.");
			connectionPool.releasePSConnection(connection);
		} else {
			logDebug(logPrefix + "terminating un-pooled connection.");
			try {
				// A terminate failure is logged and rethrown to the caller.
				connection.terminate();

			} catch (FSHelperException ex) {
				logError(logPrefix + "Error while terminating connection." + ex.getMessage(), ex);
				throw ex;
			}
		}
		logInfo(logPrefix + "Successfully released connection.");
		logDebug(logPrefix + " ENDS");
	}

	/**
	 * This function checks whether given file is protected or not.
	 * 
	 * @return Returns true if file is protected already, false otherwise.
	 * @throws FSHelperException
	 */
	public static boolean isProtectedFile(String absFileName) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: isProtectedFile From File Path Specified";
		logDebug(logPrefix + " STARTS");
		boolean result = false;
		try {
			// Every file check needs an initialized library that is not terminated; otherwise it
			// fails with -600086 or -600087.
			ensureInitialized();
			ensureNotTerminated();

			result = WSClientLibrary.isProtectedFile(absFileName);
			logDebug(logPrefix + " ENDS");

		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}

		logInfo(logPrefix + "Checking if file '" + absFileName + "' is protected or not: " + result);
		return result;

	}

	/**
	 * This function checks whether given file data byte array is protected or not.
	 * 
	 * @return Returns true if file is protected already, false otherwise.
	 * @throws FSHelperException
	 */
	public static boolean isProtectedFile(byte[] fileData) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: isProtectedFile From File Data bytes specified.";
		logDebug(logPrefix + " STARTS");
		boolean result = false;
		try {
			ensureInitialized();
			ensureNotTerminated();
			result = WSClientLibrary.isProtectedFile(fileData);

		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}

		logInfo(logPrefix + "Checking if file is protected or not from bytes: " + result);
		logDebug(logPrefix + " ENDS");
		return result;
	}

	/**
	 * This function checks whether the given file is supported by FileSecure or not.
	 * 
	 * @return Returns true if the file is supported by FileSecure, false otherwise.
	 * @throws FSHelperException
	 */
	public static boolean isSupportedFile(String absFileName) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: isSupportedFile";
		logDebug(logPrefix + " STARTS");
		boolean result = false;
		try {
			ensureInitialized();
			ensureNotTerminated();

			result = WSClientLibrary.isSupportedFile(absFileName);
		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}

		logInfo(logPrefix + "Checking if file '" + absFileName + "' is supported or not: " + result);
		logDebug(logPrefix + " ENDS");
		return result;
	}

	/**
	 * This function protects the given file.
	 * 
	 * @param connection
	 *            Connection to be used to execute the operation. Can null in case when no connection
	 *            to be used.
	 * @param sourceFilePath
	 *            Absolute-File path + File name of the file which needs to be protected.
	 * @param protectionType
	 *            used to specify how the user tends to protect the File.
	 * @param protectionTypeValue
	 *            required for File protection depends on Protection Type. {@link ProtectionType}
	 * @param emailToNotify
	 *            email addresses to notify.
	 * @param activityComments
	 *            custom comments to be attached to the activity.
	 * @return the result of the protect operation.
	 * @throws FSHelperException
	 */
	public static String protect(PSConnection connection, String sourceFilePath, ProtectionType protectionType, String protectionTypeValue, String emailToNotify, String activityComments) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: protect";
		logDebug(logPrefix + " STARTS");
		String fileId = null;

		StringBuilder connectionMessage = new StringBuilder();
		// A null connection means sendRequest borrows a pool connection for this one call.
		if (null == connection) {
			connectionMessage.append("Connection is: " + "not passed in protect request." + "New Connection will be created.");
		} else {
			connectionMessage.append("Connection is: " + "is passed with identifier: " + connection.getId());
		}
		connectionMessage.append("Protection Type is: " + protectionType);
		logDebug(logPrefix + connectionMessage.toString());
		try {
			ensureInitialized();
			ensureNotTerminated();
			FileRequests.validateFile(sourceFilePath);

			String comments = activityComments;
			// A null or blank comment becomes empty text, so the activity-comments element is
			// always built.
			if (WSClientUtil.isNullOrBlank(comments)) {
				comments = "";
			}

			// The file details are read before protection and go both into the request and, with
			// the server response, to WSClientLibrary.protect.
			String fileDetailsXML = WSClientLibrary.getFileDetailsXML(sourceFilePath);
			String envDetails = HostDetails.getEnvDetails();
			String activityCommentsNode = XmlUtil.elementXml("activity-comments", comments);
			String protectRequest = FileRequests.buildRequest(fileDetailsXML, envDetails, protectionTypeValue, emailToNotify, activityCommentsNode);
			
			logDebug(logPrefix + "Request XML: " + protectRequest);
			
			// Send request.
			String protectResponse = sendRequest(connection, protectionType.getLength(), protectRequest);

			// The protection type's length value was sent as the request type. Its response is
			// applied to the file together with the same details used in the request.
			fileId = WSClientLibrary.protect(sourceFilePath, protectResponse, fileDetailsXML);
		} catch (FSHelperException ex) {
			logError(ex.getMessage(), ex);
			throw ex;
		}
		logInfo(logPrefix + "Successfully protected file: " + sourceFilePath);
		logDebug(logPrefix + " ENDS");
		return fileId;
	}

	/**
	 * This function Unprotects the protected file.
	 * 
	 * @param connection
	 *            Connection to be used to execute the operation. Can null in case when no connection
	 *            to be used.
	 * @param sourceFilePath
	 *            the path of file
	 * @param activityComments
	 *            the comments
	 * 
	 * @throws FSHelperException
	 */
	public static void unprotect(PSConnection connection, String sourceFilePath, String activityComments) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: unprotect";
		logDebug(logPrefix + " STARTS");

		StringBuilder connectionMessage = new StringBuilder();
		if (null == connection) {
			connectionMessage.append("Connection is: " + "not passed in unprotect request." + "New Connection will be created.");
		} else {
			connectionMessage.append("Connection is: " + "is passed with identifier: " + connection.getId());
		}
		logDebug(logPrefix + connectionMessage.toString());
		try {
			ensureInitialized();
			ensureNotTerminated();
			FileRequests.validateFile(sourceFilePath);

			String comments = activityComments;
			if (WSClientUtil.isNullOrBlank(comments)) {
				comments = "";
			}

			// Build Request XML.
			Node rootNode = XmlUtil.getRootNode(XmlUtil.parseDocument(getFileHeader(sourceFilePath)));
			// The file id and PS id are taken from the file's own header rather than from the
			// caller.
			XPath xpath = XPathFactory.newInstance().newXPath();
			String extractedFileId = XmlUtil.getString("file-id", rootNode, xpath, true, null);
			String psId = XmlUtil.getString("ps-id", rootNode, xpath, true, null);

			String fileDetails = FileRequests.buildFileDetails(extractedFileId, sourceFilePath);
			String psIdNode = XmlUtil.elementXml("ps-id", psId);
			String envDetailsNode = HostDetails.getEnvDetails();
			String commentsNode = XmlUtil.elementXml("activity-comments", comments);
			String unprotectRequest = FileRequests.buildRequest(fileDetails, psIdNode, envDetailsNode, commentsNode);
			logDebug(logPrefix + "Request XML: " + unprotectRequest);
			// Send request.
			String unprotectResponse = sendRequest(connection, RequestType.RT_UNPROTECT, unprotectRequest);

			// A failed request throws before this call, so WSClientLibrary.unprotect is never reached in
			// that case.
			WSClientLibrary.unprotect(sourceFilePath, unprotectResponse);

		} catch (FSHelperException exp) {
			logError(exp.getMessage(), exp);
			throw exp;
		}
		logInfo(logPrefix + "Successfully unprotected file: " + sourceFilePath);
		logDebug(logPrefix + " END ");
	}

	/**
	 * This function sends a request to Policy server.
	 * 
	 * @param connection
	 *            Connection to be used to execute the operation. Can null in case when no connection
	 *            to be used.
	 * @param requestType
	 *            the request type
	 * @param wsRequest
	 *            request XML
	 * @return the string
	 * @throws FSHelperException
	 */
	public static String sendRequest(PSConnection connection, int requestType, String wsRequest) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: sendRequest";
		logDebug(logPrefix + " STARTS ");

		StringBuilder connectionMessage = new StringBuilder();
		if (null == connection) {
			connectionMessage.append("Connection is: " + "not passed in sendRequest." + "New Connection will be created.");
		} else {
			connectionMessage.append("Connection is: " + "is passed with identifier: " + connection.getId());
		}
		logDebug(logPrefix + connectionMessage.toString());
		String result = null;
		PSConnection conn = null;
		boolean reuseFlag = false;
		try {
			// A null or blank request is rejected with -600084 before the library state is
			// checked.
			if (WSClientUtil.isNullOrBlank(wsRequest)) {
				throw new FSHelperException(-600084);
			}

			ensureInitialized();
			ensureNotTerminated();

			// A null connection means one is borrowed from the pool and returned in the finally
			// block. A caller's connection is never released here.
			if (null == connection) {
				logInfo(logPrefix + "connection is null.creating new instance from pool.");
				conn = connectionPool.getPSConnection(false);
			} else {
				logInfo(logPrefix + "using the connection specified in request.");
				// Marks the connection as the caller's: no retry on session expiry and no release
				// afterwards.
				reuseFlag = true;
				conn = connection;
			}

			HttpResponseInfo httpResponse = null;
			try {
				httpResponse = conn.sendRequest(requestType, wsRequest);

			} catch (PSCPSessionExpiredException ex) {
				// Only if the connection is created from pool,we will retry.
				logError(logPrefix + "The connection session has expired." + "Message is: " + ex.getMessage(), ex);
				// A caller's connection is not replaced, so its expiry reaches the caller.
				if (reuseFlag) {
					throw ex;
				}

				logInfo(logPrefix + "Session has expired.Releasing the connection to pool.");
				// The expired pool connection is returned first, then a single retry is made on a
				// new connection. A second expiry is not caught here.
				connectionPool.releasePSConnection(conn);
				// Released once only: the finally block must not release it again if no new one comes.
				conn = null;

				logInfo(logPrefix + "Trying yo get the new connection from pool.");
				conn = connectionPool.getPSConnection(true);

				httpResponse = conn.sendRequest(requestType, wsRequest);
			}

			result = httpResponse.getResponseData();

			logInfo(logPrefix + "SendRequest completed successfully with url: " + conn.getURL());
		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		} finally {
			// Runs on success and on failure alike. conn is still null when no pool connection was
			// obtained.
			if (!reuseFlag) {
				logInfo(logPrefix + "Releasing newly created connection to pool.");
				if (conn != null) {
					connectionPool.releasePSConnection(conn);
				}
			}
		}

		return result;
	}

	/**
	 * This function is used to get the file identifier for the given file.
	 * 
	 * @param sourceFilePath
	 *            the path of file.
	 * @return the string
	 * @throws FSHelperException
	 */
	public static String getFileId(String sourceFilePath) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: getFileId";
		logDebug(logPrefix + " STARTS");
		String fileId = null;
		try {
			ensureInitialized();
			ensureNotTerminated();
			FileRequests.validateFile(sourceFilePath);
			fileId = WSClientLibrary.getFileId(sourceFilePath);
		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}
		logInfo(logPrefix + "Successfully got the file identifier for file: " + sourceFilePath);
		logDebug(logPrefix + " ENDS");
		return fileId;
	}

	/**
	 * This function returns the version of the helper library.Version can be returned even
	 * before calling {@link FSHelperLibrary#initialize(String)}.
	 * 
	 * @return library version.
	 */
	public static String getVersion() {
		// There is no initialization check, so the version is available before initialize. A
		// logging failure is ignored.
		String logPrefix = "FSHelperLibrary::getVersion";
		StringBuilder message = new StringBuilder();
		message.append(logPrefix);
		message.append("Library Version: ");
		message.append(Version.getVersion());
		logInfo(message.toString());
		return Version.getVersion();
	}

	/**
	 * This function returns the protected file header.
	 * 
	 * @param absFileName
	 *            the path of the file.
	 * @return the string
	 * @throws FSHelperException
	 */
	public static String getFileHeader(String absFileName) throws FSHelperException {
		String logPrefix = "FSHelperLibrary :: getFileHeader";
		logDebug(logPrefix + " STARTS");
		String headerXML = null;
		try {
			ensureInitialized();
			ensureNotTerminated();
			FileRequests.validateFile(absFileName);
			headerXML = WSClientLibrary.getFileHeader(absFileName);
		} catch (FSHelperException ex) {
			logError(logPrefix + ex.getMessage(), ex);
			throw ex;
		}
		logInfo(logPrefix + "Successfully got the header for file: " + absFileName);
		logDebug(logPrefix + " ENDS");
		return headerXML;
	}

	/**
	 * Shows the status of the connection pool.
	 */
	public void status() {
		// Instance method that prints to standard output rather than to the library log.
		if (!isInitialized()) {
			System.out.println("Library is not initialized.");
			return;
		}
		connectionPool.status();
	}

	/**
	 * This function used to Log statements.
	 * 
	 * @param message
	 *            the message to log
	 */
	public static void logInfo(String message) {
		// Logger failures are swallowed here and in logDebug and logError, so they never replace
		// the result or exception of the operation being logged.
		try {
			WSClientLibrary.logInfo(message);
		} catch (FSHelperException exp) {
			// exception occurred in logger will be ignored.
		}
	}

	/**
	 * This function used to Log statements.
	 * 
	 * @param message
	 *            the message to log
	 */
	public static void logDebug(String message) {
		try {
			WSClientLibrary.logDebug(message);
		} catch (FSHelperException exp) {
			// exception occurred in logger will be ignored.
		}
	}

	/**
	 * This function used to Log statements.
	 * 
	 * @param message
	 *            the message to log
	 * @param e
	 *            the e
	 */
	public static void logError(String message, Throwable e) {
		try {
			WSClientLibrary.logError(message, e);
		} catch (FSHelperException exp) {
			// exception occurred in logger will be ignored.
		}
	}

	/**
	 * This function resets the all values of library.This will be called when library is terminated.
	 */
	private static void reset() {
		// Clearing initialized makes later calls fail with -600086 until initialize runs again.
		config = null;
		initialized = false;
		terminated = false;

	}

	/**
	 * This function ensures library is initialized.
	 * 
	 * @throws FSHelperException
	 */
	private static void ensureInitialized() throws FSHelperException {
		// Throws -600086, "Library is not initialized."
		if (!initialized) {
			throw new FSHelperException(-600086);
		}
	}

	/**
	 * This function ensures library is not yet terminated.If terminated ,throws an Exception.
	 * 
	 * @throws FSHelperException
	 */
	private static void ensureNotTerminated() throws FSHelperException {
		// Throws -600087, "Library is terminated." The flag is set at the start of terminate and
		// cleared by reset or initialize.
		if (terminated) {
			throw new FSHelperException(-600087);
		}
	}
}
