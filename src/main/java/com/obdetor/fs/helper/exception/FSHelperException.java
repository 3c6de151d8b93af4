/*
 * Builds the checked exception used by the helper library, which pairs an integer error code with
 * readable text. A static table, filled once when the class loads, maps each code to a
 * MessageFormat template. The code-based constructors look the code up through buildMessage and
 * fill the template's placeholders from a params array. The String-based constructors store a code
 * and text directly and skip the table. getErrorCode and getMessage then return the stored pair,
 * and a wrapped cause is kept only for getCause and stack traces.
 */
package com.obdetor.fs.helper.exception;

import com.obdetor.fs.ws.client.exception.WSExceptionCodes;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Exception class for File Secure Helper Library.
 * {@link FSHelperException}
 * 
 */
public class FSHelperException extends Exception implements WSExceptionCodes {
	private static final long serialVersionUID = 1L;
	/**
	 * Prefix of the fallback text for a code that has no template; buildMessage appends " : " and
	 * the code after it.
	 */
	protected static final String unknownErrorMessage = "unknown error code";
	/**
	 * Stays 0 for the no-argument constructor and for any code missing from the table, while the
	 * String-based constructors store whatever code they are given.
	 */
	protected int errorCode = 0;
	/**
	 * Kept apart from Throwable's own detail text, which these constructors never pass up, so
	 * getMessage must return this field; Throwable.toString also calls getMessage and so shows
	 * this text.
	 */
	protected String message = null;
	/**
	 * Filled once in the static initializer and only read afterwards. Keys are the negative codes,
	 * so the order of the put calls has no effect on lookup.
	 */
	private static Map messageTemplates = null;
	static {
		// Raw map whose keys are autoboxed Integer values; get with an int argument boxes it the
		// same way, so lookups match.
		messageTemplates = new HashMap();
		// A doubled single quote prints one literal quote, so ''{0}'' shows its argument in
		// quotes. For example, -600004 with {5, "user-type"} gives: Invalid value '5' specified
		// for parameter 'user-type'.
		messageTemplates.put(-600000, "Web Service Client System Exception ''{0}''.");
		messageTemplates.put(-600001, "Error while getting the Parse Document :: ''{0}''.");
		messageTemplates.put(-600002, "Error while Parsing ''{0}'' value. :: ''{1}''.");
		messageTemplates.put(-600003, "Missing parameter ''{0}''.");
		messageTemplates.put(-600004, "Invalid value ''{0}'' specified for parameter ''{1}''.");
		messageTemplates.put(-600005, "Invalid XML.");
		messageTemplates.put(-600006, "Mandatory parameter ''{0}'' is not specified.");
		messageTemplates.put(-600007, "Invalid FileSecure date format ''{0}''.");
		messageTemplates.put(-600008, "Error while parsing node ''{0}''.");
		messageTemplates.put(-600009, "''{0}'' application path is invalid.");
		messageTemplates.put(-600010, "File is not protected.");
		messageTemplates.put(-600011, "Missing logger properties file ''{0}''.");
		messageTemplates.put(-600012, "Error while loading the logger configuration.");
		messageTemplates.put(-600013, "''{0}'' Logger is not configured.");
		messageTemplates.put(-600014, "''{0}'' Appender is not configured.");
		messageTemplates.put(-600015, "''{0}'' Algorithm is not supported");
		messageTemplates.put(-600016, "Error in generating header digest");
		messageTemplates.put(-600017, "File is corrupt");
		messageTemplates.put(-600018, "File ''{0}'' not found.");
		messageTemplates.put(-600019, "File is missing");
		messageTemplates.put(-600020, "Can not open file in write mode");
		messageTemplates.put(-600021, "File is already protected.");
		messageTemplates.put(-600022,	"Client is not initialized.");
		messageTemplates.put(-600023, "Extension ''{0}'' is not supported. ");
		messageTemplates.put(-600024, "Error creating the temporary file.");
		messageTemplates.put(-600025, "Security Manager disallows creating the temporary file.");
		messageTemplates.put(-600026, "Unprotected file name and protected file name can not be same.");
		messageTemplates.put(-600027,"File contents are modified before protection.");
		messageTemplates.put(-600028, "Can not encrypt contents.");
		messageTemplates.put(-600029, "Can not decrypt contents.");
		messageTemplates.put(-600030, "Key is invalid.");
		messageTemplates.put(-600031, "Another file exist at the protected file location.");
		messageTemplates.put(-600032, "Can not create protected file. Original file can be found at ''{0}''.");
		messageTemplates.put(-600033, "File ''{0}'' does not exist.");
		messageTemplates.put(-600034, "Another file exist at the unprotected file location.");
		messageTemplates.put(-600035,"Contents of the file are modified without permission.");
		messageTemplates.put(-600036, "Response contains error ''{0}({1})''.");
		messageTemplates.put(-600037,"Contents of the file are modified without permission.");
		messageTemplates.put(-600038, "Can not Unprotect file. Original file can be found at ''{0}''.");
		messageTemplates.put(-600039, "Invalid Policy Server URL ''{0}''.");
		// Numeric arguments go through the locale's number format, so -600040 with {"buf.tmp",
		// 1024} reads: Size of buffer file 'buf.tmp' is more than '1,024' bytes, in an English
		// locale.
		messageTemplates.put(-600040, "Size of buffer file ''{0}'' is more than ''{1}'' bytes.");
		messageTemplates.put(-600041,	"Exception occurred while reading the file ''{0}''.");
		messageTemplates.put(-600042, "Exception occurred while writting the file ''{0}''.");
		messageTemplates.put(-600043, "Exception occurred while reading the file.");
		messageTemplates.put(-600044,	"Exception occurred while writting the file.");
		messageTemplates.put(-600045, "File can not be closed.");
		messageTemplates.put(-600046, "IO Exception occurred.");
		messageTemplates.put(-600047, "Invalid array size.");
		messageTemplates.put(-600048, "This version of WSClient is not compatible with this protected file.");
		messageTemplates.put(-600049, "Can not restore file due to ''{0}''. Original file can be found at ''{1}''.");
		messageTemplates.put(-600050, "Unexpected Error occurred ''{0}''.");
		
		messageTemplates.put(-600074, "LoginHandler is null.");

		// Quote handling still applies to a template with no placeholders, so the doubled quotes
		// here print as single quotes around UTF-16LE.
		messageTemplates.put(-600051, "The ''UTF-16LE'' encoding is not supported, could not process the data.");
		messageTemplates.put(-600052, "No more connections available in the connection pool.");
		messageTemplates.put(-600053, "The connection pool is terminated.");
		messageTemplates.put(-600054, " Could not initialize PS Connection. ");
		messageTemplates.put(-600055, "Connection already initialized.");
		messageTemplates.put(-600056, "Configuration is null. ");
		messageTemplates.put(-600057, "Failed to authenticate the session.");
		messageTemplates.put(-600058, "Failed to fetch Session identifier.");
		messageTemplates.put(-600059, "Failed to terminate the session while logout.");
		messageTemplates.put(-600060, "The URL is empty or null.");
		messageTemplates.put(-600061, "Connection is not initialized or is already terminated.");
		messageTemplates.put(-600062, "HTTP request information is null.");
		messageTemplates.put(-600063, "Resource URL is empty or null.");
		messageTemplates.put(-600064, "Invalid URL : ''{0}''.");
		messageTemplates.put(-600065, "Invalid proxy details.");
		messageTemplates.put(-600066,	"Failed to open connection : ''{0}''.");
		messageTemplates.put(-600067,	"Failed to open output stream : ''{0}''.");
		messageTemplates.put(-600068,	"Failed to write data in output stream : ''{0}''.");
		messageTemplates.put(-600069, "Error while flushing output stream : ''{0}''.");
		messageTemplates.put(-600070,	"Failed to connect : ''{0}''.");
		// Argument order matters here: params[0] fills the old session id and params[1] the new
		// one.
		messageTemplates.put(-600071, "Session has expired. Old session id : ''{0}'' and new session id : ''{1}''.");
		messageTemplates.put(-600072, "Failed to read the response : ''{0}''.");
		messageTemplates.put(-600073, "Failed to close the response reader : ''{0}''.");
		messageTemplates.put(-600075, "Unexpected error. Please Contact Administrator.");
		
		
		// Connection Pool exception messages.
		messageTemplates.put(-600076, "ConnectionPoolConfig is not provided. ");
		messageTemplates.put(-600077, "ConnectionPoolConfig max pool size is less then 0.");
		
		messageTemplates.put(-600078, "ServerDetails is null.");
		messageTemplates.put(-600079, "No server URL provided.");
		messageTemplates.put(-600080, "Invalid value for default session expiry.  ");
		
		messageTemplates.put(-600081, "Invalid value ''{0}'' received for parameter ''{1}''.");
		
		messageTemplates.put(-600082, "Failed to terminate library: ''{0}''");
		
		messageTemplates.put(-600083,"Failed to verify configuration XML.");
		messageTemplates.put(-600084,"Failed to verify request XML.");
		messageTemplates.put(-600085,"Invalid Response XML.");
		messageTemplates.put(-600086,"Library is not initialized.");
		messageTemplates.put(-600087,"Library is terminated.");
		messageTemplates.put(-600088,"WSResponse Object not populated.");

		// Instance client and HTML wrapper messages.
		messageTemplates.put(1, "Wrapper input details are missing.");
		messageTemplates.put(-600091, "Decrypted ''{0}'' is shorter than its size.");
		messageTemplates.put(-600092, "Digest of ''{0}'' does not match.");
		messageTemplates.put(-600100, "Marker ''{0}'' not found.");
		messageTemplates.put(-600101, "Original file name is empty.");
		messageTemplates.put(-600103, "The HTML wrapper version of the file is newer than this client supports.");
		messageTemplates.put(-600104, "File type ''{0}'' is not html.");
		messageTemplates.put(-600110, "File size exceeds the maximum limit.");
		messageTemplates.put(-600120, "Can not delete the existing output file ''{0}''.");
		messageTemplates.put(-600126, "Can not write the secure mail.");
		messageTemplates.put(-600133, "Protection mode of the response does not match the extension of file ''{0}''.");
	}

	/**
	 * Leaves the code at 0 and the message null.
	 */
	public FSHelperException() {
		// Throwable's detail text also stays null, so getMessage returns null for an instance
		// built this way.
		super();
	}

	/**
	 * Suits templates without placeholders. MessageFormat prints a {0} with no matching argument
	 * as the literal text {0}.
	 */
	public FSHelperException( int errCode ) {
		this( errCode, new Object[0] );
	}

	/**
	 * params[i] fills placeholder {i}, and missing entries print literally, so -600018 with
	 * {"a.txt"} gives: File 'a.txt' not found.
	 */
	public FSHelperException( int errCode, Object params[] ) {
		super();
		buildMessage( errCode, params );
	}

	public FSHelperException( int errCode, Object params[], Throwable ex ) {
		// Throwable(Throwable) sets its own detail text from the cause, but getMessage ignores
		// that text and returns the formatted template.
		super( ex );
		buildMessage( errCode, params );
	}

	/**
	 * Uses the given text as is and skips the template table, so any code can be paired with any
	 * message.
	 */
	public FSHelperException( int errorCode, String message ) {
		super();
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * Works like the two-argument String form, and also keeps the cause for getCause.
	 */
	public FSHelperException( int errorCode, String message, Throwable ex ) {
		super( ex );
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * An unknown code leaves errorCode at its default of 0, and the message names the code, for
	 * example "unknown error code : -600999".
	 */
	private void buildMessage( int errCode, Object params[] ) {
		// The cast holds because every value put into the table is a String.
		String messageTemplate = (String) messageTemplates.get( errCode );
		if (messageTemplate == null) {
			message = unknownErrorMessage + " : " + errCode;
			return;
		}
		// Surplus params are ignored, so -600005 gives "Invalid XML." whatever is passed. A null
		// params array prints each placeholder as literal text, the same as an empty array.
		message = MessageFormat.format( messageTemplate, params );
		this.errorCode = errCode;
		if (message == null) {
			message = unknownErrorMessage + " : " + errCode;
		}
	}

	/**
	 * Returns the stored code: 0 after the no-argument constructor or an unknown code, otherwise
	 * the value that was passed in.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns this class's own message field, never the text of a wrapped cause.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
