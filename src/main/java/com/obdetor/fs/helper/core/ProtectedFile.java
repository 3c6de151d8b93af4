package com.obdetor.fs.helper.core;

/**
 * A file the instance client protected, with the file id the server gave it.
 */
public class ProtectedFile {

	private String fileId;

	private String filePath;

	public ProtectedFile(String fileId, String filePath) {
		this.fileId = fileId;
		this.filePath = filePath;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFilePath() {
		return filePath;
	}
}
