/*
 * Holds the values that WSClient.wrap needs, unchanged: the protected file to wrap, the original
 * name, the IRM-aware flag, the storage id, custom attributes and metadata, and the locale.
 */
package com.obdetor.fs.helper.core;

/**
 * What a wrap puts into the HTML file beside the protected file's data.
 */
public class WrapperInputDetails {

	/**
	 * Must name an existing protected file. wrap writes the HTML next to it at this path plus
	 * ".html".
	 */
	private String protectedFilePath;

	private String originalFileName;

	private boolean irmAware;

	private String storageId;

	private String customAttributes;

	private String customMetadata;

	private String locale;

	/**
	 * Stores each argument as given. The constructor checks nothing, and wrap validates only the
	 * path.
	 */
	public WrapperInputDetails(String protectedFilePath, String originalFileName, boolean irmAware, String storageId,
			String customAttributes, String customMetadata, String locale) {
		this.protectedFilePath = protectedFilePath;
		this.originalFileName = originalFileName;
		this.irmAware = irmAware;
		this.storageId = storageId;
		this.customAttributes = customAttributes;
		this.customMetadata = customMetadata;
		this.locale = locale;
	}

	public String getProtectedFilePath() {
		return protectedFilePath;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public boolean isIrmAware() {
		return irmAware;
	}

	public String getStorageId() {
		return storageId;
	}

	public String getCustomAttributes() {
		return customAttributes;
	}

	public String getCustomMetadata() {
		return customMetadata;
	}

	public String getLocale() {
		return locale;
	}
}
