/*
 * Holds the settings for the protection server and turns them into the XML configuration that
 * FileSecureProtect.initialize hands to FSHelperLibrary.initialize. The XML is built on the first
 * toXMLConfig call and kept in xmlConfigBuffer, so later calls return that same text.
 * installCertificateIfNotExists uses only the address and port.
 */
package com.alsavia.obdetor;

public class FileSecureConfigBuilder {

	protected String obdetorAppPath;
	
	protected String obdetorAddress;
	
	protected Integer obdetorPort;
	
	protected String obdetorAppName;
	
	protected Integer obdetorHotFolderCabinetId;
	
	protected String obdetorHotFolderCabinetPassphrase;
	
	protected Integer obdetorPoolSize;
	
	protected StringBuffer xmlConfigBuffer = null;
	
	public FileSecureConfigBuilder(String obdetorAppPath, String obdetorAddress,
			Integer obdetorPort, String obdetorAppName,
			Integer obdetorHotFolderCabinetId,
			String obdetorHotFolderCabinetPassphrase, Integer obdetorPoolSize) {
		
		super();
		
		this.obdetorAppPath = obdetorAppPath;
		this.obdetorAddress = obdetorAddress;
		this.obdetorPort = obdetorPort;
		this.obdetorAppName = obdetorAppName;
		this.obdetorHotFolderCabinetId = obdetorHotFolderCabinetId;
		this.obdetorHotFolderCabinetPassphrase = obdetorHotFolderCabinetPassphrase;
		this.obdetorPoolSize = obdetorPoolSize;
	}

	public String toXMLConfig(){
		// The buffer is filled once, so later calls return the text from the first call even if a
		// subclass's generateXMLConfig would now give something else.
		if (xmlConfigBuffer == null) {
			xmlConfigBuffer = new StringBuffer();
			xmlConfigBuffer.append(generateXMLConfig());
		}
		
		return xmlConfigBuffer.toString();
	}
	
	public void installCertificateIfNotExists() throws AlsaViaCertificateException {
		// Only the server address and port identify the certificate target; the other settings
		// play no part here.
		InstallCertUtil.installCertificateIfNotExists(obdetorAddress, obdetorPort, "changeit");
	}
	
	/**
	 * Field values are joined in unchanged, so a null Integer such as obdetorPoolSize appears as
	 * the text "null", for example "<max-size>null</max-size>". Locale, logger flag, user-type and
	 * session timeout are fixed values rather than taken from fields.
	 */
	protected String generateXMLConfig(){
		return "<?xml version=\"1.0\" encoding=\"UTF-16\" ?>"
				+ "<fs-helper-config>"
				+ "<locale>en-US</locale>"
				+ "<app-path>" + obdetorAppPath + "</app-path>"
				+ "<initalize-logger>true</initalize-logger>"

				+ "<ps-details>"

				+ "<urls>"

				+ "<url>"

				+ "<server>" + obdetorAddress
				+ "</server>" + "<port>" + obdetorPort + "</port>"
				+ "<app-name>" + obdetorAppName
				+ "</app-name>" + "</url>" + "</urls>" + "</ps-details>" +

				"<login-details>" + "<user-type>1</user-type>"
				+ "<hotfolder-cabinet>" + "<id>"
				+ obdetorHotFolderCabinetId + "</id>" + "<passphrase>"
				+ obdetorHotFolderCabinetPassphrase + "</passphrase>"
				+ "</hotfolder-cabinet>" + "</login-details>"

				+ "<session-pool>" + "<max-size>" + obdetorPoolSize
				+ "</max-size>" + "<default-session-timeout>900</default-session-timeout>"
				+ "</session-pool>" + "</fs-helper-config>";
	}
}
