/*
 * Runs file protection through the static FSHelperLibrary, so every instance works on the same
 * library state. initialize must run before protect. It loads the configuration XML from
 * FileSecureConfigBuilder, then checks that a pooled connection can be obtained. protect checks
 * that the file is supported and not already protected, then protects it with a hot-folder request
 * from FileSecureProtectRequestBuilder. terminate shuts the library down. Every library failure is
 * logged and rethrown as FileSecureException, mostly with an "alsavia.backend.obdetor.*" message
 * key.
 */
package com.alsavia.obdetor;

import com.obdetor.fs.helper.enums.ProtectionType;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.fs.ws.client.pscp.PSConnection;

import org.apache.log4j.Logger;

public class FileSecureProtect {
	private static final Logger logger = Logger.getLogger(FileSecureProtect.class);
	
	protected FileSecureConfigBuilder configBuilder = null;
	
	public FileSecureProtect(FileSecureConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	public void initialize() throws FileSecureException{
		
		PSConnection lPSConnection = null;
		
		try {
			FSHelperLibrary.initialize(configBuilder.toXMLConfig());
		} catch (FSHelperException e) {
			logger.error("Can not initialize connection to obdetor server.", e);
			throw new FileSecureException("alsavia.backend.obdetor.canNotInitializeConnection", e);
		}
		
		// A connection is taken and handed straight back only to show that the pool can supply
		// one. No connection is kept.
		try {
			lPSConnection = FSHelperLibrary.getPSConnection();
			FSHelperLibrary.releasePSConnection(lPSConnection);
		} catch (FSHelperException fse) {
			logger.error("Can not acquire a connection from pool.", fse);
			
			// The library is shut down so a failed validation does not leave it initialized. An
			// error from that shutdown is dropped so that the pool failure is what gets reported.
			try { FSHelperLibrary.terminate(); } catch (FSHelperException fse2) { }
			
			throw new FileSecureException("alsavia.backend.obdetor.canNotValidateConnection", fse);
		}
		
	}
	
	public void terminate() throws FileSecureException{
		
		try {
			FSHelperLibrary.terminate();
		} catch (FSHelperException pHelperException) {
			logger.error("Can not terminate obdetor connection", pHelperException);
			// Unlike the other failures, this one carries no message key, only the cause.
			throw new FileSecureException(pHelperException);
		}
	}
	
	public String protect(String mstrFilePath, Integer hotFolderId) throws FileSecureException{
		// Uses a fixed activity comment when the caller gives none.
		return protect(mstrFilePath, hotFolderId, "AlsaVia protect action.");
	}
	
	public String protect(String mstrFilePath, Integer hotFolderId, String mstrActivityComments) throws FileSecureException{
		
		boolean lbIsSupportedFile = false;
		boolean lbIsProtectedFile = false;
		
		// The FileSecureException thrown in this block is not an FSHelperException, so the catch
		// below lets it through with its own unsupportedFileExtension key.
		try {
			lbIsSupportedFile = FSHelperLibrary.isSupportedFile(mstrFilePath);
		
			// Don't try to process this file, secure server can not process this file.
			if(!lbIsSupportedFile) {
				logger.info("File extension is not supported. Skipping.");
				throw new FileSecureException("alsavia.backend.obdetor.unsupportedFileExtension");
			}
		
		} catch (FSHelperException pHelperException) {
			logger.error("Can not detect where document is supported", pHelperException);
			throw new FileSecureException("alsavia.backend.obdetor.pHelperException.isSupportedFile", pHelperException);
		}
		
		try {
		
			// This runs only for supported files. An already protected file ends with
			// fileIsAlreadyProtected, which again passes the catch unchanged.
			lbIsProtectedFile = FSHelperLibrary
					.isProtectedFile(mstrFilePath);
			
			if(lbIsProtectedFile) {
				logger.info("File is already protected. Skipping.");
				throw new FileSecureException("alsavia.backend.obdetor.fileIsAlreadyProtected");
			}
			
		} catch (FSHelperException pHelperException) {
			logger.error("Can not detect whether document is protect", pHelperException);
			throw new FileSecureException("alsavia.backend.obdetor.pHelperException.isProtectedFile", pHelperException);
		}
			
		// For hotFolderId 93 the details are "<hot-folder><id>93</id></hot-folder>"; a null id
		// gives "<id>null</id>".
		String lstrProtectionDetails = new FileSecureProtectRequestBuilder(hotFolderId).toProtectRequest();
		String lstrProtectorDetails = "";
		String lstrFileId = null;

		try {
			// The file id returned by the library is the result of protect. The protector details
			// are passed as an empty string.
			lstrFileId = FSHelperLibrary.protect(null, mstrFilePath, ProtectionType.PROTECT_WITH_HF, lstrProtectionDetails, lstrProtectorDetails, mstrActivityComments);

		} catch (FSHelperException pHelperException) {
			logger.error("Can not protect document (" + mstrFilePath + ", " + hotFolderId + ", " + mstrActivityComments + ")", pHelperException);
			throw new FileSecureException("alsavia.backend.obdetor.pHelperException.protect", pHelperException);
		}
		
		return lstrFileId;
	}
	
	/**
	 * Manual run. The certificate is installed before initialize, and terminate runs after
	 * protect. The system properties obdetor.appPath, obdetor.host, obdetor.port, obdetor.file and
	 * obdetor.hotFolder replace the built-in values.
	 */
	public static void main(String[] args) {
		
		FileSecureConfigBuilder configBuilder = new FileSecureConfigBuilder(System.getProperty("obdetor.appPath", "C:/Workspace/alsavia-obdetor"), System.getProperty("obdetor.host", "policy-server.example"), Integer.getInteger("obdetor.port", 443), "policyserver", 10, "PASSPHRASE", 2);
		FileSecureProtect fileSecureProtect = new FileSecureProtect(configBuilder);

		try {
			configBuilder.installCertificateIfNotExists();
			fileSecureProtect.initialize();
			// The inner finally calls terminate once initialize has succeeded, even if protect
			// fails. If initialize fails, terminate is skipped.
			try {
				logger.info("Protected file id: " + fileSecureProtect.protect(System.getProperty("obdetor.file", "C:\\test.txt"), Integer.getInteger("obdetor.hotFolder", 93)));
			} finally {
				fileSecureProtect.terminate();
			}
		} catch (FileSecureException e) {
			e.printStackTrace();
		} catch (AlsaViaCertificateException e) {
			e.printStackTrace();
		}
	}
}
