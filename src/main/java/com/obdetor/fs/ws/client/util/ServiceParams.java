/*
 * Header names used as request parameter keys: the PS id, a file id and file details.
 */
package com.obdetor.fs.ws.client.util;

public interface ServiceParams {
	public static final String psId = "ps-id";
	public static final String fileId = "file-id";
	public static final String fileDetails = "file-details";
}
