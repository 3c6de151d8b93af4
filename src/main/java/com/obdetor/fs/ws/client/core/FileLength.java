package com.obdetor.fs.ws.client.core;

/**
 * The length of a file in bytes, as a long, so that files above 2 GB keep their size.
 */
public class FileLength {

	private long value;

	public FileLength(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
