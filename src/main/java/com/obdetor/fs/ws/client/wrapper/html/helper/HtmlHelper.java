/*
 * Static helpers for the HTML wrapper format: escaping and unescaping the five HTML special
 * characters, finding an ASCII marker in a RandomAccessFile by scanning it in 4 MiB windows,
 * reading the text between two markers, and closing files or streams. readBetweenMarkers calls
 * findMarker, which passes through findMarkerNoLimit to findMarkerInRange, where all scanning
 * happens. The marker and read methods seek the file they are given and leave its pointer wherever
 * the last read ended, so callers must seek again before reading. I/O failures surface as
 * WSClientException -600046, and no state is kept between calls.
 */
package com.obdetor.fs.ws.client.wrapper.html.helper;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlHelper {
	
	/**
	 * Replaces every occurrence of an entry in the builder
	 * 
	 * @param builder
	 * @param oldEntry
	 * @param newEntry
	 */
	public static void replaceAllIn(StringBuilder builder, String oldEntry, String newEntry) {
		// A null or blank oldEntry or newEntry leaves the builder unchanged, so this method can
		// never replace an entry with nothing.
		if (builder == null || WSClientUtil.isNullOrBlank(oldEntry) || WSClientUtil.isNullOrBlank(newEntry)) {
			return;
		}
		int oldEntryLength = oldEntry.length();
		int index = 0;
		while((index = builder.indexOf(oldEntry, index)) != -1) {
			builder.replace(index, index + oldEntryLength, newEntry);
			// Resuming after the inserted text stops a match inside newEntry; replacing "a" with
			// "aa" in "a" gives "aa" instead of looping forever.
			index += newEntry.length();
		}
	}
	
	/**
	 * Escape Html string.
	 * 
	 * @param unescaped
	 *            String to be escaped
	 * @param escapeBlanks
	 *            true then escape blank otherwise not.
	 * @return Escaped String. Null if value passed to unescaped is null
	 */
	public static String escapeHtml(String unescaped, boolean escapeBlanks) {
		// Input that WSClientUtil.isNullOrBlank accepts comes back unchanged and is never escaped,
		// whatever escapeBlanks says.
		if (WSClientUtil.isNullOrBlank(unescaped)) {
			return unescaped;
		}

		String returnString = "";
		// Each character becomes one entity or stays itself; a"b becomes a&quot;b, and a literal
		// "&lt;" becomes "&amp;lt;", so unescapeHtml restores the text exactly.
		for (char ch : unescaped.toCharArray()) {
			if (ch == '<') {
				returnString += "&lt;";
			} else if (ch == '>') {
				returnString += "&gt;";
			} else if (ch == '&') {
				returnString += "&amp;";
			} else if (ch == '\'') {
				returnString += "&apos;";
			} else if (ch == '"') {
				returnString += "&quot;";
			} else if (ch == ' ' && escapeBlanks) {
				returnString += "&nbsp;";
			} else {
				returnString += ch;
			}
		}
		return returnString;
	}

	/**
	 * Unescape Html string.
	 * 
	 * @param html
	 * @return Unescaped String. Null if html is null
	 */
	public static String unescapeHtml(String html) {
		// Decodes only the five entities escapeHtml emits. Any other entity, &nbsp; included, is
		// kept verbatim.
		if (html == null) {
			return null;
		}
		int length = html.length();
		int index = 0;
		StringBuilder result = new StringBuilder();
		while (index < length) {
			// An '&' that starts none of the five entities falls through and is copied as it is,
			// so "a&b" stays "a&b".
			if (html.charAt(index) == '&') {
				if (html.startsWith("&lt;", index)) {
					result.append("<");
					index += 4;
					continue;
				} else if (html.startsWith("&gt;", index)) {
					result.append(">");
					index += 4;
					continue;
				} else if (html.startsWith("&amp;", index)) {
					result.append("&");
					index += 5;
					continue;
				} else if (html.startsWith("&apos;", index)) {
					result.append("'");
					index += 6;
					continue;
				} else if (html.startsWith("&quot;", index)) {
					result.append("\"");
					index += 6;
					continue;
				}
			}
			// Retain the current character and increase index and repeat the
			// process.
			result.append(html.charAt(index++));
		}
		return result.toString();
	}

	/**
	 * Converts UTF-8 byte array to String.
	 * 
	 * @param utf8Bytes
	 * @return
	 */
	public static String bytesToUtf8(byte[] utf8Bytes) {
		if (utf8Bytes == null) {
			return null;
		}
		String value = null;
		try {
			// If the UTF-8 charset name is rejected, the catch decodes with the platform default
			// charset.
			value = new String(utf8Bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			value = new String(utf8Bytes);
		}
		return value;
	}

	/**
	 * Finds startMarker at or after startOffset, then endMarker after it, and returns the bytes
	 * between them decoded as UTF-8. A missing marker throws -600100 when isMandatory is true and
	 * returns null otherwise, and a blank marker always returns null.
	 */
	public static String readBetweenMarkers(RandomAccessFile protectedFile, String startMarker, String endMarker, long startOffset, boolean isMandatory)
			throws WSClientException {
		if (WSClientUtil.isNullOrBlank(startMarker) || WSClientUtil.isNullOrBlank(endMarker)) {
			return null;
		}
		int startMarkerLength = startMarker.length();
		long startIndex = findMarker(protectedFile, startMarker, startOffset);
		if (startIndex == -1) {
			if (isMandatory) {
				throw new WSClientException(-600100, new Object[] { startMarker });
			} else {
				return null;
			}
		}

		// The end search starts past the start marker, so identical start and end markers, as
		// HtmlFsDataWriter uses, match two separate occurrences.
		long endIndex = findMarker(protectedFile, endMarker, startIndex + startMarkerLength);
		if (endIndex == -1) {
			if (isMandatory) {
				throw new WSClientException(-600100, new Object[] { endMarker });
			} else {
				return null;
			}
		}

		// Example with identical 20-character markers at offsets 100 and 121: 121 - 100 - 20 = 1
		// byte, read from offset 120.
		byte[] data = new byte[(int) (endIndex - startIndex - endMarker.length())];

		try {
			protectedFile.seek(startIndex + startMarkerLength);
			protectedFile.read(data);
			return new String(data, "UTF-8");
		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		}
	}

	/**
	 * Returns the absolute file offset of the marker's first byte, or -1, searching with no range
	 * limit and without removing whitespace.
	 */
	public static long findMarker(RandomAccessFile fileReader, String marker, long fileIndex) throws WSClientException {
		return findMarkerNoLimit(fileReader, marker, fileIndex, false);
	}

	public static long findMarkerNoLimit(RandomAccessFile fileReader, String marker, long fileIndex, boolean removeSpace) throws WSClientException {
		return findMarkerInRange(fileReader, marker, fileIndex, -1, removeSpace);
	}

	/**
	 * A range of -1 means no limit. Otherwise range is checked only before each read, so it limits
	 * where a window starts, not where a match ends.
	 */
	public static long findMarkerInRange(RandomAccessFile fileReader, String marker, long fileIndex, long range, boolean removeSpace) throws WSClientException {

		int memorySize = 4194304;
		int markerLength = marker.length();
		// A marker longer than 4 MiB gets a window ten times its length, so every window can hold
		// the whole marker.
		if (memorySize < markerLength) {
			memorySize = markerLength * 10;
		}
		byte[] window = new byte[memorySize];

		int readLength = -1;
		long currentIndex = fileIndex;
		int foundIndex = -1;
		try {
			do {

				if (range != -1 && range <= currentIndex - fileIndex) {
					return -1;
				}

				fileReader.seek(currentIndex);

				readLength = fileReader.read(window);
				if (readLength == -1) {
					return -1;
				}

				// One char per byte makes foundIndex a byte offset. With removeSpace it counts
				// positions in the text with whitespace removed until the whitespace before the
				// match is counted back in.
				String data = new String(window, 0, readLength, "ASCII");
				String originalText = data;

				if (removeSpace) {
					data = data.replaceAll("\\s", "");
				}

				foundIndex = data.indexOf(marker);
				if (foundIndex != -1) {
					if (removeSpace) {
						Matcher space = Pattern.compile("\\s").matcher(originalText);
						// Each whitespace at or before the running index pushes the match right by
						// one. For "x y MARK" the stripped text "xyMARK" gives 2, the space at 1
						// makes it 3, the space at 3 makes it 4, which is where MARK starts.
						while (space.find() && space.start() <= foundIndex) {
							foundIndex++;
						}
					}
					return currentIndex + foundIndex;
				}

				// A window that reached end of file without a match ends the search; otherwise the
				// scan moves on.
				if (fileReader.length() == fileReader.getFilePointer()) {
					return -1;
				}

				// Overlap reads by (marker length - 1) so a marker spanning two reads is found
				currentIndex += readLength - (marker.length() - 1);

			} while (true);
		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		}
	}
	
	/**
	 * Closes a non-null file. An IOException is logged at info level and becomes -600045 only when
	 * throwError is true.
	 */
	public static void closeRandomAccessFile(RandomAccessFile randomAccessFileHandler, boolean throwError) throws WSClientException {
		String methodName = "HtmlWrapper :: closeFile ";
		WSClientLibrary.logDebug(methodName + "STARTS");
		try {
			if (randomAccessFileHandler != null) {
				randomAccessFileHandler.close();
			}
		} catch (IOException exception) {
			WSClientLibrary.logInfo("File Can not be closed. Exception is " + exception.getMessage());
			if (throwError) {
				throw new WSClientException(-600045, new Object[] {}, exception);
			}
		}
		WSClientLibrary.logDebug(methodName + "ENDS");
	}

	/**
	 * Works like closeRandomAccessFile. HtmlFsDataWriter passes false in its finally blocks, so a
	 * failed close cannot replace an exception already thrown.
	 */
	public static void closeOutputStream(OutputStream outputStream, boolean throwError) throws WSClientException {
		String methodName = "HtmlWrapper :: closeFile ";
		WSClientLibrary.logDebug(methodName + "STARTS");
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException exception) {
			WSClientLibrary.logInfo("File Can not be closed. Exception is " + exception.getMessage());
			if (throwError) {
				throw new WSClientException(-600045, new Object[] {}, exception);
			}
		}
		WSClientLibrary.logDebug(methodName + "ENDS");
	}
	
	public static void closeInputStream(InputStream inputStream, boolean throwError) throws WSClientException {
		String methodName = "HtmlWrapper :: closeFile ";
		WSClientLibrary.logDebug(methodName + "STARTS");
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException exception) {
			WSClientLibrary.logInfo("File Can not be closed. Exception is " + exception.getMessage());
			if (throwError) {
				throw new WSClientException(-600045, new Object[] {}, exception);
			}
		}
		WSClientLibrary.logDebug(methodName + "ENDS");
	}
	
	public static void deleteFile(File file) {
		if (file != null) {
			try {
				// File.delete reports failure by returning false, and that result is ignored here,
				// so a file that stays behind causes no error.
				file.delete();
			} catch(Exception exception) {
				// Suppressed intentionally
			}
		}
	}

}
