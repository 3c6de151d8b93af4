package com.obdetor.fs.ws.client.wrapper.html;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.crypto.SecurityProviderManager;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.wrapper.html.helper.HtmlHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * Wraps a protected file in HTML as hidden input tags: a header of metadata inputs, then the file
 * bytes as base64 blocks, then a hex SHA1 digest of the raw bytes. writeFsData decodes the blocks
 * back. Every value sits between a repeated marker so a reader can find it by plain byte search.
 */
public class HtmlFsDataWriter implements FsDataWriter {
	
	/**
	 * The digest covers the raw protected bytes, not their base64 text.
	 */
	private static final String DIGEST_ALGORITHM = "SHA1";

	public HtmlFsDataWriter() {
	}

	/**
	 * Returns File version
	 * 
	 * @return
	 */
	@Override
	public String getFileVersion() {
		return "1";
	}

	/**
	 * This method append the protected data content in input tag
	 * 
	 * @param protectedFile
	 *            Protected file handle
	 * @param htmlFile
	 *            Html file handle
	 * @throws WSClientException
	 */
	private void appendProtectedFileData(RandomAccessFile protectedFile, RandomAccessFile htmlFile) throws WSClientException {
		String methodName = this.getClass().getName() + " :: appendProtectedFileData : ";
		// BASE 64 Encoded
		ByteArrayOutputStream bos = null;
		Base64OutputStream base64OutputStream = null;
		MessageDigest md = null;
		//Get input stream from protected file handle
		try {

			md = WSClientLibrary.getSecurityProviderManager().getMessageDigest(SecurityProviderManager.DEFAULT_PROVIDER, DIGEST_ALGORITHM);
			WSClientLibrary.logDebug(methodName + DIGEST_ALGORITHM + ":: provider : " + md.getProvider().toString() );
			md.reset();
			
			bos = new ByteArrayOutputStream();
			// Encoding stream with line length -1, so the base64 is not split into lines and each
			// value stays on one line.
			base64OutputStream = new Base64OutputStream(bos, true, -1, null);
			
			int dataCount = 1;
			
			// 786432 is a multiple of 3 (3 x 262144), so each full block encodes to exactly
			// 1048576 base64 characters with no padding and leaves no bytes pending in the encoder
			// between blocks. A size that is not a multiple of 3 would carry a block's tail into
			// the next value.
			int blockLength = 786432;
			byte[] buffer = new byte[blockLength];
			byte[] chunk = null;
			int readLength = -1;
			String inputName = null;
			String dataMarker = null;
			readLength = WSClientUtil.readFully(protectedFile, buffer);
			while (readLength > 0) {
				// A short read is copied into an exact-size array because chunk.length is what
				// marks the last block below.
				if (chunk == null) {
					if (readLength == buffer.length) {
						chunk = buffer;
					} else {
						chunk = new byte[readLength];
						System.arraycopy(buffer, 0, chunk, 0, chunk.length);
					}
				}

				md.update(chunk, 0, chunk.length);

				// Block n, counted from 1, is written as name="fileContent(n)" with its value
				// wrapped in sec_fs_data_n_num on both sides. writeFsData searches for these
				// markers counting from 1.
				inputName = String.format("fileContent(%d)", dataCount);
				dataMarker = String.format("sec_fs_data_%d_num", dataCount);
				htmlFile.write(WSClientUtil.toUtf8Bytes("<input type=\"hidden\" name=\"" + inputName + "\" value=\"" + dataMarker));

				base64OutputStream.write(chunk, 0, chunk.length);
				
				// A short block is the last one; closing flushes the final base64 padding
				if (chunk.length != blockLength) {
					base64OutputStream.close();
				}
				
				// Draining bos after every block keeps at most one block's base64 in memory.
				if (bos.size() > 0) {
					htmlFile.write(bos.toByteArray());
					bos.reset();
				}

				htmlFile.write(WSClientUtil.toUtf8Bytes(dataMarker + "\" />"));

				buffer = new byte[blockLength];
				chunk = null;
				readLength = WSClientUtil.readFully(protectedFile, buffer);
				++dataCount;
			}

			// With an empty protected file no data inputs are written, but the digest of empty
			// input still is. When the size is a multiple of blockLength no block is short and the
			// encoder is only closed in finally; nothing is pending then, since every block was a
			// multiple of 3 bytes.
			writeDigest(htmlFile, md.digest());
			
		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		} catch (NoSuchAlgorithmException e) {
			WSClientLibrary.logError(" Exception Message is " + e.getMessage(), e);
			throw new WSClientException(-600016);
		} catch (NoSuchProviderException e) {
			WSClientLibrary.logError(" Exception Message is " + e.getMessage(), e);
			throw new WSClientException(-600016);
		} finally {
			HtmlHelper.closeOutputStream(base64OutputStream, false);
			HtmlHelper.closeOutputStream(bos, false);
		}
	}
	
	/**
	 * Writes the hex digest between sec_fs_file_data_digest markers, after the last data block.
	 */
	private void writeDigest(RandomAccessFile htmlFile, byte[] digest) throws WSClientException, IOException {
		htmlFile.write(WSClientUtil.toUtf8Bytes("<input type=\"hidden\" name=\"digest\" value=\"" + "sec_fs_file_data_digest"));
		htmlFile.write(WSClientUtil.toUtf8Bytes(WSClientUtil.bytesToHexCompact(digest)));
		htmlFile.write(WSClientUtil.toUtf8Bytes("sec_fs_file_data_digest" + "\" ></input>"));
	}

	/**
	 * Checks that the backward version stored in the file is not newer than the
	 * backward version of this api.
	 * 
	 * @param src
	 * @param startOffset
	 * @return true if the file can be read by this api
	 * @throws WSClientException
	 */
	private boolean isCompatibleVersion(RandomAccessFile src, int startOffset) throws WSClientException {
		// Versions compare as case-insensitive strings, not numbers, so "10" sorts before "2". A
		// missing marker throws because isMandatory is true.
		if (HtmlHelper.readBetweenMarkers(src, "sec_backward_version", "sec_backward_version", startOffset, true).compareToIgnoreCase(getBackwardVersion()) > 0) {
			return false;
		}
		return true;
	}

	/**
	 * This method returns the Backward version of the api
	 * 
	 * @return
	 */
	private String getBackwardVersion() {
		return "1";
	}

	@Override
	public void writeProtectedFile(RandomAccessFile protectedFile, String originalName, boolean irmAware, String storageId, RandomAccessFile htmlFile)
			throws WSClientException {
		String methodName = this.getClass().getName() + " :: getFSData : ";
		try {
			WSClientLibrary.logDebug(methodName + " STARTS. ");
			if (protectedFile == null) {
				throw new WSClientException(-600003, new String[] { "Protected File Handle" });
			}
			if (WSClientUtil.isNullOrBlank(originalName)) {
				throw new WSClientException(-600003, new String[] { "Original File Name" });
			}
			if (htmlFile == null) {
				throw new WSClientException(-600003, new String[] { "Html File Handle" });
			}

			// Header order is version, backward version, storage id, file name, size, irm flag. It
			// is built in memory and written in one call at htmlFile's current pointer.
			StringBuilder htmlBuilder = new StringBuilder();
			appendVersion(htmlBuilder);
			appendBackwardVersion(htmlBuilder);
			appendStorageId(storageId, htmlBuilder);
			appendFileName(originalName, htmlBuilder);
			appendFileSize(protectedFile, htmlBuilder);
			appendIrmAware(irmAware, htmlBuilder);

			htmlFile.write(WSClientUtil.toUtf8Bytes(htmlBuilder.toString()));
			// Data is read from the start of protectedFile wherever the caller left its pointer;
			// appendFileSize only calls length() and does not move it.
			protectedFile.seek(0);

			appendProtectedFileData(protectedFile, htmlFile);

		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		}

		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	/**
	 * Reads the first file name value at or after startOffset and reverses the escaping applied by
	 * appendFileName. An empty name throws -600101.
	 */
	@Override
	public String readFileName(RandomAccessFile protectedFile, int startOffset) throws WSClientException {
		String methodName = this.getClass().getName() + " :: getFSData:: ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		if (protectedFile == null) {
			throw new WSClientException(-600003, new String[] { "Source File Handle" });
		}
		String fileName = HtmlHelper.unescapeHtml(HtmlHelper.readBetweenMarkers(protectedFile, "sec_fs_file_org_name", "sec_fs_file_org_name",
				startOffset, true));

		if (WSClientUtil.isNullOrBlank(fileName)) {
			throw new WSClientException(-600101, new Object[] {});
		}

		WSClientLibrary.logDebug(methodName + " ENDS. ");
		return fileName;
	}
	
	/**
	 * This method append FileVersion tag in HTML file.
	 * 
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendVersion(StringBuilder htmlBuilder) {
		if (htmlBuilder == null) {
			return;
		}
		appendHiddenInput("version", "sec_file_ver" + getFileVersion() + "sec_file_ver", htmlBuilder);
	}

	/**
	 * This method appends backward version tag in HTML file
	 * 
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendBackwardVersion(StringBuilder htmlBuilder) {
		if (htmlBuilder == null) {
			return;
		}
		appendHiddenInput("backwardVersion", "sec_backward_version" + getBackwardVersion() + "sec_backward_version", htmlBuilder);
	}
	
	
	/**
	 * This method appends the storageID into the Html file.
	 * 
	 * @param storageID
	 *            File storageID.
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendStorageId(String storageID, StringBuilder htmlBuilder) {
		// A null or empty storage id writes no storageID input at all.
		if (htmlBuilder == null || WSClientUtil.isNullOrBlank(storageID)) {
			return;
		}

		// The markers are escaped together with the value. They hold only letters and underscores,
		// so they come out unchanged and stay searchable.
		appendHiddenInput("storageID", HtmlHelper.escapeHtml("sec_storage_id" + storageID + "sec_storage_id", false), htmlBuilder);
	}

	/**
	 * This method append the original name of the file.
	 * 
	 * @param originalName
	 *            File original name.
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendFileName(String originalName, StringBuilder htmlBuilder) {
		if (htmlBuilder == null || WSClientUtil.isNullOrBlank(originalName)) {
			return;
		}
		// Escaped without blanks, so spaces in the name stay literal; readFileName unescapes the
		// value.
		appendHiddenInput("fileName", HtmlHelper.escapeHtml("sec_fs_file_org_name" + originalName + "sec_fs_file_org_name", false), htmlBuilder);
	}

	/**
	 * This method append the size of the file in the fid HTML file.
	 * 
	 * @param fileHandler
	 *            File handle.
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendFileSize(RandomAccessFile fileHandler, StringBuilder htmlBuilder) throws WSClientException {
		if (htmlBuilder == null) {
			return;
		}
		long protectedFileSize = 0;
		try {
			protectedFileSize = fileHandler.length();
		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		}
		// fileSize holds the protected file's length in bytes.
		appendHiddenInput("fileSize", HtmlHelper.escapeHtml("sec_fs_file_size" + protectedFileSize + "sec_fs_file_size", false), htmlBuilder);
	}

	/**
	 * This method append isIrmAware tag in fid HTML file.
	 * 
	 * @param isIrmAware
	 *            irm Aware tag is true and false.
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendIrmAware(boolean isIrmAware, StringBuilder htmlBuilder) {
		String fsIrmAware = (isIrmAware) ? "1" : "0";
		appendHiddenInput("irmAware", "sec_fs_irm_aware" + fsIrmAware + "sec_fs_irm_aware", htmlBuilder);
	}

	/**
	 * This method append isDataZipped tag in the protected html file
	 * 
	 * @param isDataZipped
	 *            data zipped tag is true and false.
	 * @param htmlBuilder
	 *            Html file handle.
	 */
	private void appendIsDataZipped(boolean isDataZipped, StringBuilder htmlBuilder) {
		String fsIsDataZipped = (isDataZipped) ? "1" : "0";
		appendHiddenInput("isDataZipped", "sec_is_fs_file_data_zipped" + fsIsDataZipped + "sec_is_fs_file_data_zipped", htmlBuilder);
	}

	/**
	 * Decodes the FS_DATA blocks of the hidden input tags and writes them to the destination
	 * 
	 * @param src
	 *            Source file handle
	 * @param startOffset
	 *            Offset to start searching from
	 * @param destination
	 *            Destination file handle
	 * @throws WSClientException
	 */
	@Override
	public void writeFsData(RandomAccessFile src, int startOffset, RandomAccessFile destination) throws WSClientException {
		String methodName = this.getClass().getName() + " :: writeFSData:: ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");

		if (src == null) {
			throw new WSClientException(-600006, new String[] { "Source File handle" });
		}

		if (destination == null) {
			throw new WSClientException(-600006, new String[] { "Destination File stream" });
		}

		if (startOffset < 0) {
			throw new WSClientException(-600081, new String[] { startOffset + "", "StartOffset" });
		}

		if (!isCompatibleVersion(src, startOffset)) {
			throw new WSClientException(-600103, new Object[] {});
		}

		

		// Block markers are numbered from 1 as appendProtectedFileData writes them. The loop stops
		// at the first number with no marker, so blocks must be consecutive.
		int count = 1;
		String dataMarker = null;

		// BASE 64 decoding
		ByteArrayOutputStream bos = null;
		Base64OutputStream base64OutputStream = null;

		long currentIndex = startOffset;
		long markerIndex = -1;
		try {

			bos = new ByteArrayOutputStream();
			// doEncode false makes this a decoder. Its state carries across blocks, so all values
			// are decoded as one continuous base64 stream.
			base64OutputStream = new Base64OutputStream(bos, false, -1, null);

			do {
				dataMarker = String.format("sec_fs_data_%d_num", count);

				int markerLength = dataMarker.length();
				markerIndex = HtmlHelper.findMarker(src, dataMarker, currentIndex);
				if (markerIndex == -1) {
					break;
				}

				// The first occurrence of the marker opens the value. Data starts right after it,
				// and copyUntilMarker reads up to the second occurrence.
				src.seek(markerIndex + markerLength);

				int writtenLength = copyUntilMarker(src, bos, base64OutputStream, dataMarker, destination);

				// writtenLength counts decoded bytes, which are fewer than the base64 characters
				// (786432 against 1048576 for a full block). The next search therefore starts
				// inside this block's value. The base64 alphabet has no underscore, so no marker
				// can match there early.
				currentIndex = markerIndex + writtenLength + markerLength * 2;
				
				if (writtenLength == -1) {
					break;
				}
				count++;
			} while (true);
			
			// Closing the decoder flushes its last buffered bytes into bos; they are written
			// below. The field is nulled so finally does not close it again.
			HtmlHelper.closeOutputStream(base64OutputStream, false);
			base64OutputStream = null;
			
			byte[] leftOvers = bos.toByteArray();
			if (leftOvers != null && leftOvers.length > 0) {
				destination.write(leftOvers);
			}

		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		} finally {
			HtmlHelper.closeOutputStream(base64OutputStream, false);
			HtmlHelper.closeOutputStream(bos, false);
		}

		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	/**
	 * Appends other hidden input attribute in block
	 * 
	 * @param name
	 * @param value
	 * @param htmlBuilder
	 */
	private void appendHiddenInput(String name, String value, StringBuilder htmlBuilder) {
		if (htmlBuilder == null) {
			return;
		}

		htmlBuilder.append("<input type=\"hidden\" ");
		htmlBuilder.append("name=\"");
		htmlBuilder.append(name);
		htmlBuilder.append("\" value=\"");
		htmlBuilder.append(value);
		htmlBuilder.append("\"></input>");
	}
	
	/**
	 * Feeds base64 text from the current file pointer up to the first endMarker into the decoder
	 * and writes decoded bytes to destination. Returns the decoded byte count written here. A
	 * missing marker throws -600100.
	 */
	private static int copyUntilMarker(RandomAccessFile protectedFile, ByteArrayOutputStream byteArrayOutputStream, Base64OutputStream base64OutputStream, String endMarker, RandomAccessFile destination) throws WSClientException {
		int memorySize = 4194304;
			
		int markerLength = endMarker.length();
		// The read window (4194304 bytes) must be longer than the marker, or the overlapping step
		// would not advance.
		if (memorySize < markerLength) {
			memorySize = markerLength * 10;
		}
		
		byte[] window = new byte[memorySize];

		int readLength = -1;
		long currentIndex = 0;
		int foundIndex = -1;
		String windowText = null;
		byte[] decodedBytes = null;
		
		int totalBytes = 0;
		try {
			currentIndex = protectedFile.getFilePointer();
			do {
				protectedFile.seek(currentIndex);

				readLength = protectedFile.read(window);
				if (readLength == -1) {
					throw new WSClientException(-600100, new String[] { endMarker });
				}
				// ASCII decoding maps each byte to exactly one char, so string indexes equal byte
				// offsets within the window.
				windowText = new String(window, 0, readLength, "ASCII");

				foundIndex = windowText.indexOf(endMarker);
				if (foundIndex != -1) {
					break;
				}

				// The window reached end of file without the marker.
				if (protectedFile.length() == protectedFile.getFilePointer()) {
					throw new WSClientException(-600100, new String[] { endMarker });
				}

				if (markerLength > readLength) {
					continue;
				}
				
				// Keep the last (marker length - 1) bytes for the next read, the marker may span two reads
				base64OutputStream.write(window, 0, readLength - (markerLength - 1));
				
				decodedBytes = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.reset();
				
				if (decodedBytes != null && decodedBytes.length > 0) {
					totalBytes += decodedBytes.length;
					destination.write(decodedBytes);
				}

				currentIndex += (long) (readLength - (markerLength - 1));
			} while (true);

			// Only the text before the marker is decoded; the marker and the rest of the window
			// are not.
			byte[] tempData = windowText.substring(0, foundIndex).getBytes("ASCII");
			base64OutputStream.write(tempData, 0, tempData.length);
			

			decodedBytes = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.reset();
			if (decodedBytes != null && decodedBytes.length > 0) {
				destination.write(decodedBytes);
				totalBytes += decodedBytes.length;
			}
		} catch (IOException exception) {
			throw new WSClientException(-600046, new Object[] {}, exception);
		}
		return totalBytes;
	}
}
