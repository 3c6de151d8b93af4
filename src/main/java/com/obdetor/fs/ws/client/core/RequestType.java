package com.obdetor.fs.ws.client.core;

/**
 * This class defines the various RequestTypes
 */

public interface RequestType {
	
	/**
	 * To specify that the request type is invalid.
	 */
	static final int RT_INVALID							= 0;
	
	/**
	 * To ping the WS. 
	*/
	static final int RT_PING							= 5;
	
	
	/**
	 * To terminate the current session
	*/
	static final int RT_TERM_SESSION					= 6;
	
	/**
	 *  To fetch all the publishes credentials 
	*/
	static final int RT_GET_CREDS						= 20;
	
	/**
	 *  To fetch the details of a credential specified by a credential id 
	*/
	static final int RT_GET_CRED_DETAILS				= 21;
	
	/**
	 *  To add an activated credential ec_<datacentername>) 
	*/
	static final int RT_ADD_CRED						= 22;
	
	/**
	 * To update the status of publish credential.
	*/
	static final int RT_UPDATE_CRED_STATUS				= 23;
	
	/**
	 * To update existing credentials with new email id and access code ()
	*/
	static final int RT_UPDATE_CRED						= 24;
	
	/**
	 * To store the details of a protected document
	*/
	static final int RT_STORE_PROTECTION_DETIALS		= 27;
	
	
	/**
	 * To Rollback the protected Document.
	*/
	static final int RT_ROLLBACK_PROTECTION				= 28;
	
	/**
	 * To get the details of protected Document.
	*/
	static final int RT_GET_PROTECTION_DETAILS			= 29;
	
	/**
	 * To update the destination details of a given document
	*/
	static final int RT_REDISTRIBUTE					= 30;
	
	/**
	 * To get the access permission of protected document
	*/
	static final int RT_GET_ACCESS_PERMISSION			= 31;
	
	/**
	 * Fetch getRepositories.ws
	*/
	static final int RT_GET_REPOSITORIES				= 33;
	
	/**
	 * Fetch getSupportedExts.ws
	*/
	static final int RT_GET_SUPPORTED_EXTS				= 34;
	
	/**
	 * Fetch getClassifications.ws
	*/
	static final int RT_GET_CLASSIFICATIONS				= 35;
	
	/**
	 *  To trasfer the ownership of protection.
	*/
	static final int RT_TRANSFER_OWNERSHIP				= 37;
	
	/**
	 *  To change the file status.
	*/
	static final int RT_CHANGE_FILE_STATUS				= 38;
	
	/**
	 * To get the file server details. 
	*/
	static final int RT_GET_FILE_SERVER_DETAILS			= 45;
	
	
	/**
	 * To authenticate the user with the file server. 
	*/
	static final int RT_AUTH_FILE_SERVER_USER			= 46;
	
	/**
	 * To create Hot Folder. 
	*/
	static final int RT_CREATE_HOT_FOLDER				= 49;
	
	/**
	 * To update Hot Folder. 
	*/
	static final int RT_UPDATE_HOT_FOLDER				= 50;
	
	/**
	 * To change the Hot Folder state. 
	*/
	static final int RT_CHANGE_HOT_FOLDER_STATE			= 51;
	
	/**
	 * To change the Hot Folder Owner. 
	*/
	static final int RT_CHANGE_HOT_FOLDER_OWNER			= 52;
	
	/**
	 * To get the Hot Folder Details. 
	*/
	static final int RT_GET_HOT_FOLDER_DETAILS			= 53;
	
	/**
	 * To Drop Hot Folder
	*/
	static final int RT_DROP_HOT_FOLDER					= 55;
	
	/**
	 * To Protect the resource with protection id.
	*/
	static final int RT_PROTECT_WITH_ID					= 56;
	
	/**
	 * To unprotect the protected resource.
	*/
	static final int RT_UNPROTECT 						= 57;
	
	/**
	 * To authenticate the DC and user.
	*/
	static final int RT_AUTH_USER				 		= 58;
	
	/**
	 * To Protect the resource with protection default.
	*/
	static final int RT_PROTECT_WITH_PROTECTION_DEFAULT	= 65;
	
	/**
	 * To Protect the resource referring an external ref
	*/
	static final int RT_PROTECT_WITH_EXT_REF			= 66;
}
