/*
 * Builds the hot-folder protection-details XML fragment that FileSecureProtect.protect passes to
 * FSHelperLibrary.protect. The fragment is generated on the first toProtectRequest call and cached
 * in protectRequestBuffer.
 */
package com.alsavia.obdetor;

public class FileSecureProtectRequestBuilder {

	protected Integer obdetorHotFolderId;
	
	protected StringBuffer protectRequestBuffer = null;
	
	public FileSecureProtectRequestBuilder(Integer obdetorHotFolderId) {
		super();
		this.obdetorHotFolderId = obdetorHotFolderId;
	}

	public String toProtectRequest(){
		
		if (protectRequestBuffer == null) {
			protectRequestBuffer = new StringBuffer();
			protectRequestBuffer.append(generateProtectRequest());
		}
		
		return protectRequestBuffer.toString();
	}
	
	protected String generateProtectRequest(){
		return "<hot-folder>" +
				"<id>" + obdetorHotFolderId + "</id>" +
				"</hot-folder>";
	}
}
