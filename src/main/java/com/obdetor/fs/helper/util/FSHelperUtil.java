package com.obdetor.fs.helper.util;

/**
 * File name helpers for the helper library.
 */
public class FSHelperUtil {

	/**
	 * Removes the characters that a file name cannot hold on common file systems: \ / : * ? " < > |
	 * and control characters. "a/b:c?" gives "abc".
	 */
	public static String removeUnsupportedFileNameCharacters(String fileName) {
		return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}
}
