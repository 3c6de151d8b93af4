package com.obdetor.fs.ws.client.response;

import com.obdetor.fs.ws.client.WSClient;
import com.obdetor.fs.ws.client.core.FileLength;

/**
 * Builds the org-file-details of the instance client: a time stamp takes the place of the file
 * digest, and the client version is the instance client's.
 */
public class FileDetailsXmlBuilder {

	public static String build(String displayName, String fileName, FileLength size, String timeStamp, String folderPath) {
		return FileDetails.toXml(displayName, fileName, size.getValue(), "time-stamp", timeStamp, folderPath, WSClient.getVersion());
	}
}
