/*
 * Static helpers for the library's XML requests and errors, with tag names and the protocol
 * version taken from RequestConstants. validateFile checks a path before use. buildRequest wraps
 * detail fragments, such as the one from buildFileDetails, in the request envelope.
 * combineExceptions merges several FSHelperException messages into one exception.
 */
package com.obdetor.fs.helper.request;

import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.protocol.RequestConstants;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Helper class for request building
 *
 */
public class FileRequests implements RequestConstants {

	/**
	 * Never returns false: a null or blank path, a missing file or a directory each throw
	 * INVALID_FILE, and only a path to an existing non-directory returns true.
	 */
	public static boolean validateFile(String mstrFilePath)
			throws FSHelperException {
		if (WSClientUtil.isNullOrBlank(mstrFilePath)) {
			throw new FSHelperException(WSExceptionConstants.INVALID_FILE);
		}

		File lFile = new File(mstrFilePath);

		if (!lFile.exists()) {
			throw new FSHelperException(WSExceptionConstants.INVALID_FILE);
		}

		if (lFile.isDirectory()) {
			throw new FSHelperException(WSExceptionConstants.INVALID_FILE);
		}

		return true;
	}

	/**
	 * The header always carries the protocol version. Fragments are joined in order with null
	 * entries left out, so buildRequest(a, null, b) puts a followed by b inside the details
	 * element, and a call with no arguments gives an empty details element.
	 */
	public static String buildRequest(String... mstrList) {
		StringBuilder lBuilder = new StringBuilder();

		lBuilder.append(XmlUtil.startTag(requestTag));
		lBuilder.append(XmlUtil.startTag(requestHeaderTag));
		lBuilder.append(XmlUtil.elementXml(protocolVersionTag, protocolVersionValue));
		lBuilder.append(XmlUtil.endTag(requestHeaderTag));

		lBuilder.append(XmlUtil.startTag(requestDetailsTag));
		StringBuffer requestDetails = new StringBuffer();
		for (String str : mstrList) {
			requestDetails.append((str == null) ? "" : str);
		}
		lBuilder.append(requestDetails.toString());

		lBuilder.append(XmlUtil.endTag(requestDetailsTag));
		lBuilder.append(XmlUtil.endTag(requestTag));

		return lBuilder.toString();
	}

	/**
	 * Every list element is cast to FSHelperException, so any other element type causes a
	 * ClassCastException. Both result strings hold the same text: messages "x" and "y" give "x;y",
	 * and an empty list gives two empty strings.
	 */
	public static FSHelperException combineExceptions(int mintErrorMessageId,
			List mlstExceptions, Locale mLocale) {
		StringBuffer lstrErrorMessage = new StringBuffer();
		StringBuffer lstrNonLocalizedErrorMessage = new StringBuffer();
		int lintNumberOfexceptions = mlstExceptions.size();

		String lstrConjunctionText = "";
		for (int index = 0; index < lintNumberOfexceptions; index++) {
			FSHelperException lException = (FSHelperException) mlstExceptions
					.get(index);

			lstrNonLocalizedErrorMessage.append(lstrConjunctionText);
			lstrErrorMessage.append(lstrConjunctionText);
			// The separator is set only after it has been appended, so the first message has no
			// leading ";".
			lstrConjunctionText = ";";

			lstrErrorMessage.append(lException.getMessage());
			lstrNonLocalizedErrorMessage.append(lException.getMessage());
		}

		return new FSHelperException(mintErrorMessageId, new Object[] {
				lstrErrorMessage.toString(),
				lstrNonLocalizedErrorMessage.toString() });
	}

	/**
	 * The id element comes before the name element inside the file-details element.
	 */
	public static String buildFileDetails(String mstrFileId, String mstrFileName) {
		StringBuffer lbuf = new StringBuffer();

		lbuf.append(XmlUtil.startTag(fileDetailsTag));
		lbuf.append(XmlUtil.elementXml(fileIdTag, mstrFileId));
		lbuf.append(XmlUtil.elementXml(fileNameTag, mstrFileName));
		lbuf.append(XmlUtil.endTag(fileDetailsTag));

		return lbuf.toString();
	}
}
