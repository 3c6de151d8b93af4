package com.obdetor.fs.helper.core;

/**
 * The file an unprotect wrote; its name may have gained the original extension.
 */
public class UnprotectedFile {

	private String filePath;

	public UnprotectedFile(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
