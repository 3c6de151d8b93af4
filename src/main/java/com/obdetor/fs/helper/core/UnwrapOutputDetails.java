package com.obdetor.fs.helper.core;

/**
 * The protected file an unwrap wrote back, and the custom metadata its HTML file carried.
 */
public class UnwrapOutputDetails {

	private String filePath;

	private String customMetadata;

	public UnwrapOutputDetails(String filePath, String customMetadata) {
		this.filePath = filePath;
		this.customMetadata = customMetadata;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getCustomMetadata() {
		return customMetadata;
	}
}
