package com.obdetor.fs.helper.enums;

/**
 * Helper Enum to keep YesNo constants.
 * {@link YesNo}
 * 
 */
public enum YesNo {
	/**
	 * Declaration order fixes the ordinals: NO is 0 and YES is 1.
	 */
	NO,YES
}
