package com.obdetor.fs.helper.enums;

/**
 * Helper Enum to keep all protection Types. {@link ProtectionType}
 * 
 */
public enum ProtectionType {
	PROTECT(1, 27),PROTECT_WITH_HF(2, 27),PROTECT_WITH_FILE_ID(3, 56),PROTECT_WITH_HF_EXT_REF(4, 66);
	
	private int id;
	private int length;
	
	private ProtectionType(int id, int length) {
		this.id = id;
		this.length = length;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * protect passes this value to sendRequest as the request type.
	 */
	public int getLength() {
		return length;
	}
}
