package com.obdetor.fs.ws.client.wrapper.html;

import com.obdetor.fs.ws.client.exception.WSClientException;

import java.io.RandomAccessFile;

/**
 * Writes a protected file's data into a wrapper file and reads it back.
 */
public interface FsDataWriter {

	public String getFileVersion();

	public void writeProtectedFile(RandomAccessFile protectedFile, String originalName, boolean irmAware, String storageId, RandomAccessFile htmlFile)
			throws WSClientException;

	public String readFileName(RandomAccessFile protectedFile, int startOffset) throws WSClientException;

	public void writeFsData(RandomAccessFile src, int startOffset, RandomAccessFile destination) throws WSClientException;
}
