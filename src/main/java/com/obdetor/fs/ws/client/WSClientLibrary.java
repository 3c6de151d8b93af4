package com.obdetor.fs.ws.client;

import com.obdetor.fs.ws.client.core.EncryptionDetails;
import com.obdetor.fs.ws.client.core.FileExt;
import com.obdetor.fs.ws.client.core.FileHeader;
import com.obdetor.fs.ws.client.core.FileMetadata;
import com.obdetor.fs.ws.client.core.SupportedExtensions;
import com.obdetor.fs.ws.client.crypto.CipherAlgorithm;
import com.obdetor.fs.ws.client.crypto.SecurityProviderManager;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.response.FileDetails;
import com.obdetor.fs.ws.client.response.ProtectFileResponse;
import com.obdetor.fs.ws.client.response.UnprotectFileResponse;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class provides public APIs for protecting/unprotected/checking
 * protection status of the file. It is a wrapper class and uses underlying
 * class like FileMetadata, FileHeader, CipherAlgorithm for processing.
 * 
 * Input logic for any function of this class can be subdivided into two parts:
 * 1st is the validation of the input data, and logging part. 2nd is the actual
 * logic for completing the task.
 * 
 * Order of execution of any method in this class is library initialization
 * check, validation of input parameters, actual logic execution. In any
 * function, protected/unprotected methods are not allowed without initializing
 * the library.
 */
public class WSClientLibrary {

	/****************************************
	 * STATIC VARIABLES
	 ****************************************/
	private static String loggerName = "WSCLIENT";
	private static String appenderName = "WSCLIENT";
	private static final String VERSION = "1.0.0.0";
	private static final long LARGE_BUFFER_THRESHOLD = 5 * 1024 * 1024;

	protected static final String LOG4J_CONFIG_PATH = "config" + File.separator
			+ "log4j.properties";
	public static final String SUPPORTED_EXT_INFO_PATH = "config"
			+ File.separatorChar + "SupportedExtInfo.xml";
	public static final String TEMPLATES_PATH = "config" + File.separatorChar
			+ "templates";

	/****************************************
	 * MEMBER VARIABLES
	 ****************************************/

	private static boolean initialized = false;
	private static SupportedExtensions supportedExtensions = null;
	private static File libraryDir = null;
	static int keyLength = 32;
	static int ivLength = 16;
	private static boolean loggerReady = false;

	private static String lock = "SYNC_VARIABLE"; // Sync variable for secret
													// key
	private static boolean log4jConfigured = false;
	protected static Logger logger = null;
	private static String secretKey = null;
	private static SecurityProviderManager securityProviderManager = new SecurityProviderManager();

	/********************************************
	 * INITIALIZATION FUNCTIONS
	 ********************************************/

	public static synchronized void initialize(String libPath,
			boolean initLogger) throws WSClientException {
		if (initialized) {
			return;
		}

		initialized = false;

		if (!WSClientUtil.isNullOrBlank(libPath)) {
			File libFile = new File(libPath);
			if (!libFile.exists() || !libFile.isDirectory()) {
				throw new WSClientException(-600009,
						new Object[] { libPath });
			}
			libraryDir = libFile;

		} else {
			// Library folder not provided.Using current working directory
			libraryDir = new File(System.getProperty("user.dir"));
		}

		// Initialize the logging
		initLogger(libraryDir, initLogger);
		loggerReady = true;

		// Load info from SupportedExtInfo.xml
		supportedExtensions = new SupportedExtensions();
		supportedExtensions.load(libraryDir.getAbsolutePath(),
				SUPPORTED_EXT_INFO_PATH);

		initialized = true;
	}

	public static synchronized void terminate() throws WSClientException {
		if (!checkInitialized(false)) {
			return;
		}

		logDebug("WSClient :: terminate : ");

		supportedExtensions = null;
		libraryDir = null;
		loggerReady = false;

		if (log4jConfigured) {
			LogManager.shutdown();
		}
		logger = null;

		initialized = false;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static SecurityProviderManager getSecurityProviderManager() {
		return securityProviderManager;
	}

	/**
	 * It return the XML for a file.
	 */
	public static String getFileDetailsXML(String filePath)
			throws WSClientException {
		String methodName = "WSClient :: getFileDetailsXML : ";
		logDebug(methodName + " STARTS. ");
		checkInitialized(true);

		if (WSClientUtil.isNullOrBlank(filePath)) {
			logInfo(filePath + "File is null");
			throw new WSClientException(-600019);
		}
		logDebug(methodName + " Checking whether the file exist or not ");
		File orgFile = new File(filePath);
		if (!orgFile.exists() || !orgFile.isFile()) {
			logInfo(methodName + " File does not exist ");
			throw new WSClientException(-600033,
					new Object[] { filePath });
		}

		return buildFileDetailsXml(orgFile, orgFile.getName());
	}

	/**
	 * It returns the XML for the a file.
	 */
	private static String buildFileDetailsXml(File orgFile,
			String targetFileName) throws WSClientException {
		String methodName = "WSClient :: getFileDetailsXML : ";
		logDebug(methodName + " STARTS. ");
		logDebug(methodName + " Checking whether the file exist or not ");

		byte orgFileData[] = null;
		RandomAccessFile orgFileAccess = null;

		// Generate the xml now
		try {

			// 1. Open file in exclusive mode
			logDebug(methodName + " Opening the file in exclusive mode ");
			orgFileAccess = WSClientUtil
					.openRandomAccessFile(orgFile, WSClientUtil.readWriteSyncMode);

			// 2. Read the entire contents of file including padding
			int fileSize = (int) orgFileAccess.length();
			orgFileData = new byte[fileSize];
			orgFileAccess.seek(0);
			try {
				orgFileAccess.readFully(orgFileData);
			} catch (EOFException e) {
				logDebug(methodName + " EOF File Exception occurs "
						+ e.getMessage());
			}

			// Close the file here itself.
			closeFile(orgFileAccess, false);
			orgFileAccess = null;

			// 3. Generate the SHA-1 and build original file info XML
			String fileSHA1 = WSClientUtil.sha1Hex(orgFileData, 0, fileSize);
			String orgFilePathName = orgFile.getAbsoluteFile().getParent();
			return FileDetails.toXml(orgFile.getName(),
					targetFileName, fileSize, fileSHA1, orgFilePathName);

		} catch (IOException ioExp) {
			logInfo(methodName + "IOException Occured" + ioExp.getMessage());
			throw new WSClientException(-600041,
					new Object[] { orgFile.getAbsolutePath() }, ioExp);
		} finally {
			closeFile(orgFileAccess, false);
			logDebug(methodName + " ENDS. ");

			if (isLargeBuffer(orgFileData)) {
				orgFileData = null;
				System.gc();
			}
		}
	}

	/*****************************************************
	 * FILE PROTECTION/UNPROTECTION FUNCTIONS
	 *****************************************************/

	public static String protect(String orgFilePath,
			String protectFileResponse, String fileDetailsXML)
			throws WSClientException {

		RandomAccessFile orgFileAccess = null;
		RandomAccessFile tmpOrgFileAccess = null;
		FileMetadata fileMetadata = null;
		CipherAlgorithm cipher = null;
		byte cipherKey[] = null;
		byte orgFileData[] = null;
		byte encryptedData[] = null;

		final String methodName = "WSClient :: Protect : ";
		logDebug(methodName + " STARTS. ");

		// 1. Validate the environment
		checkInitialized(true);
		logDebug(methodName + "Library is initialized.");

		// Validate the inputs
		logDebug(methodName + " Checking whether the file exist or not.");
		if (WSClientUtil.isNullOrBlank(orgFilePath)) {
			logInfo(methodName + " Original file is missing ");
			throw new WSClientException(-600019);
		}

		// Input file should exist and should be a file
		File orgFile = new File(orgFilePath);
		if (!orgFile.exists() || !orgFile.isFile()) {
			logInfo(methodName + " File to be protected does not exist "
					+ orgFilePath);
			throw new WSClientException(WSExceptionConstants.INVALID_FILE,
					new Object[] { orgFilePath });
		}

		// Validate the protection response
		logDebug(methodName + "Validating the ProtectFile response");
		ProtectFileResponse protectResponse = new ProtectFileResponse(
				protectFileResponse);

		// File server has returned an error in giving protect response
		if (protectResponse.getRequestStatus().hasError()) {
			logInfo(methodName
					+ "Policy Server has returned the error for protecting the file.");
			throw new WSClientException(
					WSExceptionConstants.RESPONSE_ERROR,
					new Object[] {
							protectResponse.getRequestStatus().getErrorMessage(),
							protectResponse.getRequestStatus().getReturnValue() });
		}

		// Validate the File Details response
		logDebug(methodName + "Parsing the Original File Info");
		FileDetails fileDetails = new FileDetails(fileDetailsXML);

		try {

			// 3. Get the file extension if supported by the library
			logDebug(methodName + "Validating file extension.");
			String extension = WSClientUtil.getFileExtension(orgFile.getName());
			if (!supportedExtensions.isSupported(extension)) {
				logInfo(methodName + " Extension is not supported " + extension);
				throw new WSClientException(WSExceptionConstants.EXT_NOT_SUPPORTED,
						new Object[] { extension });
			}

			// 4. Open file in exclusive mode
			logDebug(methodName + " Opening the original file in exclusive mode ");
			orgFileAccess = WSClientUtil.openRandomAccessFile(orgFile, WSClientUtil.readWriteSyncMode);

			// 7. Verify the entire file is already protected
			logDebug(methodName
					+ "Validating whether the file is already protected or not ");
			if (FileMetadata.isFileProtected(orgFileAccess)) {
				logInfo(methodName + " File is already protected.");
				throw new WSClientException(WSExceptionConstants.PROTECTED_FILE);
			}

			// 8. Get the file buffer for extension
			logDebug(methodName + "Fetching the Buffer File for " + extension);
			FileExt extensionInfo = supportedExtensions
					.getFileExt(extension);
			byte buffer[] = extensionInfo.getFileBuffer(libraryDir
					.getAbsolutePath());

			// 9. Read entire file contents including padding
			logDebug(methodName + "Reading File Contents");
			long originalFileSize = orgFileAccess.length();

			orgFileData = WSClientUtil.newPaddedArray(
					(int) originalFileSize, protectResponse
							.getEncryptionDetails().getBlockLength(), false);
			orgFileAccess.seek(0);
			try {
				orgFileAccess.readFully(orgFileData);
			} catch (EOFException e) {
				logDebug(methodName + " EOF File Exception occurs "
						+ e.getMessage());
			}

			// 10. Validate the File Details with orginal file
			fileDetails.validate(originalFileSize, orgFileData);
			logDebug(methodName
					+ "File details match with org. file details XML");

			// 11. Make the encryption data ready
			EncryptionDetails encDetails = protectResponse
					.getEncryptionDetails();
			cipherKey = decryptCipherKey(encDetails.getEncKey(), protectResponse
					.getFileId(), protectResponse.getPsId());

			// Create temp locations
			String orgFilePathName = orgFile.getAbsoluteFile().getParent();

			// 12. Create a temporay file for backup and open in exclusive mode
			logDebug(methodName
					+ " Creating a temp file for backup of original file and opening in exclusive mode at"
					+ orgFilePathName);

			File tmpFileCreated = WSClientUtil
					.createTempFileIn(orgFilePathName);
			tmpOrgFileAccess = null;
			try {

				tmpOrgFileAccess = WSClientUtil.openRandomAccessFile(
						tmpFileCreated, WSClientUtil.readWriteSyncMode);
				tmpOrgFileAccess.seek(0);

				// 12.1. Write the contents of original file on temp file
				tmpOrgFileAccess.write(orgFileData, 0, fileDetails
						.getFileSize());

				// 12.2 Close the backup file
				closeFile(tmpOrgFileAccess, false);
				tmpOrgFileAccess = null;
			} catch (WSClientException | IOException wsExp) {
				logInfo(methodName + "Error Opening the temp file in Exclusive Mode"
						+ wsExp.getMessage());
				logDebug(methodName + "Deleting the Temp Original File"+wsExp.getMessage());
				closeFile(tmpOrgFileAccess, false);
				tmpOrgFileAccess=null;
				tmpFileCreated.delete();
				throw wsExp;
			}

			// 13. Encrypt the buffer read. The original is still untouched, so a failure only drops
			// the backup.
			try {
				cipher = CipherAlgorithm.create(encDetails.getAlgo());
				encryptedData = new byte[orgFileData.length];
				cipher.encrypt(orgFileData, encryptedData, orgFileData.length,
						cipherKey, encDetails.getKeyLength(), encDetails
								.getBlockLength());
			} catch (WSClientException encryptExp) {
				tmpFileCreated.delete();
				throw encryptExp;
			}

			fileMetadata = new FileMetadata();
			fileMetadata.setBufferFileSize(extensionInfo.getActualSize());

			// Clear original file contents and write contents
			try {
				logDebug(methodName + "Clearing the contents of the original file.");
				orgFileAccess.setLength(0);
				orgFileAccess.seek(0);

				// 14.1. Write file header buffer
				logDebug(methodName + "Writing the File buffer.");
				orgFileAccess.write(buffer);

				// 14.2 Write the File Header
				logDebug(methodName + " Writing the File Header.");
				FileHeader.writeHeader(orgFileAccess, fileMetadata, protectResponse.getHeader());

				// 14.3. Write the encrypted contents of file
				logDebug(methodName + " Writing the Enc Contents.");
				orgFileAccess.seek(FileHeader
						.computeDataOffset(fileMetadata));
				orgFileAccess.write(encryptedData);

				// 14.4. Close original file
				closeFile(orgFileAccess, false);
				orgFileAccess = null;
			} catch (Exception writeExp) {

				logInfo(methodName
						+ " Error occured while writing data into the original file "
						+ writeExp.getMessage());
				try {

					// 14.5 Restore the original file from temp file
					logDebug(methodName + " Restoring the original file.");
					orgFileAccess.setLength(0);
					orgFileAccess.seek(0);
					orgFileAccess.write(orgFileData, 0, fileDetails
							.getFileSize());

					// 14.6 Close the original file
					closeFile(orgFileAccess, false);
					orgFileAccess = null;

					// 14.7 Delete the temp file
					if (!tmpFileCreated.delete()) {
						logDebug(methodName
								+ " Unable to delete the temporay orignial file."
								+ tmpFileCreated.getAbsolutePath());
					}
				} catch (Exception restoreExp) {
					logDebug(methodName
							+ " Exception occured while restoring the file.");
					throw new WSClientException(
							-600049,
							new Object[] { writeExp.getMessage(),
									tmpFileCreated.getAbsolutePath() },
							restoreExp);
				}

				if (writeExp instanceof WSClientException) {
					throw (WSClientException) writeExp;
				}

				// Exception is of system specific. Hence throwing a common
				// error.
				throw new WSClientException(
						-600050,
						new Object[] { writeExp.getMessage() });
			}

			// 15. Delete the temporary backup file
			logDebug(methodName+" Deleting the Temp Original File.");
			if (!tmpFileCreated.delete()) {
				logDebug(methodName
						+ " Unable to delete the temporary orignial file."
						+ tmpFileCreated.getAbsolutePath());
			}

		} catch (IOException ioExp) {
			logInfo(methodName + "IOException Occured" + ioExp.getMessage());
			throw new WSClientException(-600046,
					new Object[0], ioExp);
		} finally {

			if (isLargeBuffer(encryptedData) || isLargeBuffer(orgFileData)) {
				encryptedData = null;
				orgFileData = null;
				System.gc();
			}

			// Close the files
			closeFile(orgFileAccess, false);
			closeFile(tmpOrgFileAccess, false);
			logDebug(methodName + "ENDS.");
		}

		// Return the file Id
		return protectResponse.getFileId();
	}

	public static void unprotect(String filePath, String unprotectFileResponse)
			throws WSClientException {

		// 0. Variable declarations
		RandomAccessFile protectedFileAccess = null;
		RandomAccessFile tmpOrgFileAccess = null;
		byte[] cipherKey = null;
		byte[] encryptedData = null;
		byte[] decryptedData = null;

		final String methodName = "WSClient :: Unprotect : ";
		logDebug(methodName + " STARTS. ");

		// 1. Validate the environment
		checkInitialized(true);
		logDebug(methodName + "Library is initialized.");

		// Check input parameters
		try {
			if (WSClientUtil.isNullOrBlank(filePath)) {
				logInfo(methodName + " File is null. ");
				throw new WSClientException(-600019);
			}

			// Input file should exist and should be a file
			File orgFile = new File(filePath);
			if (!orgFile.exists() || !orgFile.isFile()) {
				logInfo(methodName + " File does not exist. " + filePath);
				throw new WSClientException(
						WSExceptionConstants.INVALID_FILE,
						new Object[] { filePath });
			}

			// 2. Open file in exclusive mode
			logDebug(methodName + " Opening the file in exclusive mode ");
			protectedFileAccess = WSClientUtil.openRandomAccessFile(
					orgFile, WSClientUtil.readWriteSyncMode);

			// 3. Validate file size to have header in order to check for
			// protection
			logDebug(methodName + "Validating the file size");
			if (!WSClientUtil.hasLengthAtLeast(protectedFileAccess, FileHeader
					.getBufferSize())) {
				logInfo(methodName + " File Size is less than "
						+ FileHeader.getBufferSize()
						+ " hence not a protected file.");
				throw new WSClientException(WSExceptionConstants.UNPROTECTED_FILE);
			}

			// 4. Read the file header from the file
			logDebug(methodName + "Reading the File Header ");
			FileHeader fileHeader = new FileHeader();
			fileHeader.readHeader(protectedFileAccess);

			// 5. Check file valid for unprotection
			logDebug(methodName + "Checking File Validity");
			if (!fileHeader.isValid()) {
				logInfo(methodName + "File is invalid");
				throw new WSClientException(-600035);
			}

			// 6. Process Unprotect response
			logDebug(methodName + " Parsing the Unprotect response");
			UnprotectFileResponse unprotectResponse = new UnprotectFileResponse(
					unprotectFileResponse);

			// 6.1 Check whether the unprotect response has any error
			if (unprotectResponse.getRequestStatus().hasError()) {
				logInfo(methodName + " Response contains error "
						+ unprotectResponse.getRequestStatus().getErrorMessage());
				throw new WSClientException(
						WSExceptionConstants.RESPONSE_ERROR,
						new Object[] {
								unprotectResponse.getRequestStatus().getErrorMessage(),
								unprotectResponse.getRequestStatus().getReturnValue() });
			}

			// 7. Decrypt cipher key
			cipherKey = decryptCipherKey(unprotectResponse
					.getEncryptionDetails().getEncKey(), fileHeader
					.getFileId(), fileHeader.getServerId());

			// 8. Read encrypted data.
			encryptedData = new byte[(int) (protectedFileAccess.length() - fileHeader
					.getDataOffset())];
			protectedFileAccess.seek(fileHeader.getDataOffset());
			try {
				protectedFileAccess.readFully(encryptedData);
			} catch (EOFException e) {
				logDebug(methodName + " EOF File Exception occurs "
						+ e.getMessage());
			}

			// 9. Perform decryption
			EncryptionDetails encDetails = unprotectResponse
					.getEncryptionDetails();
			decryptedData = new byte[encryptedData.length];
			CipherAlgorithm.create(encDetails.getAlgo()).decrypt(
					encryptedData, decryptedData, encryptedData.length,
					cipherKey, encDetails.getKeyLength(), encDetails
							.getBlockLength());

			// find the content length from decrypted data.
			int actualFileLength = -1;

			// 10. Validate the original file size
			logDebug(methodName + "Validating the CVC");
			actualFileLength = WSClientUtil.unpaddedLength(
					decryptedData, encDetails.getBlockLength());

			// before size validation check whether CVC present in metadata
			if (fileHeader.isCvcSet()) {
				// Whole blocks get no padding, so a last byte such as 01 is data when the header holds the full length.
				if (decryptedData.length == fileHeader.getFileSize().getValue()) {
					actualFileLength = decryptedData.length;
				}
				fileHeader.validateSize(actualFileLength);
			} else {
				logDebug(methodName
						+ "CVC is invalid so skipping the header validation the file size");
			}

			// 11. Create temp file for backup
			String orgFilePathName = orgFile.getAbsoluteFile().getParent();
			logDebug(methodName
					+ " Creating a temp file for backup of original file and opening in exclusive mode at"
					+ orgFilePathName);

			File tmpFileCreated = WSClientUtil
					.createTempFileIn(orgFilePathName);
			tmpOrgFileAccess = null;

			// 12. Read entire file contents in buffer data
			byte bufferData[] = null;
			try {

				tmpOrgFileAccess = WSClientUtil.openRandomAccessFile(
						tmpFileCreated, WSClientUtil.readWriteSyncMode);
				tmpOrgFileAccess.seek(0);
				bufferData = new byte[(int) protectedFileAccess.length()];
				try {
					protectedFileAccess.seek(0);
					protectedFileAccess.readFully(bufferData);
				} catch (EOFException e) {
					logDebug(methodName + " EOF File Exception occurs "
							+ e.getMessage());
				}

				// 13. Write the buffer to the backup file
				tmpOrgFileAccess.write(bufferData);

				// 14. Close the backup file
				closeFile(tmpOrgFileAccess, false);
				tmpOrgFileAccess = null;
			} catch (WSClientException | IOException wsExp) {
				logInfo(methodName + "Error Opening the temp file in Exclusive Mode"
						+ wsExp.getMessage());
				logDebug(methodName + "Deleting the Temp Original File"+wsExp.getMessage());
				closeFile(tmpOrgFileAccess, false);
				tmpOrgFileAccess=null;
				tmpFileCreated.delete();
				throw wsExp;
			}

			// 15. Overwrite the original file now
			// Clear original file contents and write contents
			try {
				logDebug(methodName + " Clearing the contents of the original file.");
				protectedFileAccess.setLength(0);
				protectedFileAccess.seek(0);

				logDebug(methodName + " Writing the decrypted content in the file.");
				protectedFileAccess.write(decryptedData, 0, actualFileLength);

				// 15.1 Close original file
				closeFile(protectedFileAccess, false);
				protectedFileAccess = null;
			} catch (Exception writeExp) {

				logInfo(methodName + " Error occured while decrypting the original file "
						+ writeExp.getMessage());
				try {
					// 15.2 Restore the original file from buffer
					logDebug(methodName + " Restoring the original file.");
					protectedFileAccess.setLength(0);
					protectedFileAccess.seek(0);
					protectedFileAccess.write(bufferData);
					closeFile(protectedFileAccess, false);
					protectedFileAccess = null;

					// 15.3 Delete the temp file if present
					if (!tmpFileCreated.delete()) {
						logDebug(methodName + " Can not delete the temporary orignial file."
										+ tmpFileCreated.getAbsolutePath());
					}
				} catch (Exception restoreExp) {
					logDebug(methodName + " Exception occured while restoring the file.");
					throw new WSClientException(
							-600049,
							new Object[] { writeExp.getMessage(),
									tmpFileCreated.getAbsolutePath() },
							restoreExp);
				}

				// Throw the relevant exception
				if (writeExp instanceof WSClientException) {
					throw (WSClientException) writeExp;
				}

				// Exception is of system specific. Hence throwing a common
				// error.
				throw new WSClientException(
						-600050,
						new Object[] { writeExp.getMessage() });

			}

			// 16. Delete the temporary backup file
			if (tmpFileCreated != null) {
				logInfo(methodName+"Deleting the original File");
				tmpFileCreated.delete();
			}
		} catch (IOException ioExp) {
			logInfo(methodName + "IOException Occured" + ioExp.getMessage());
			throw new WSClientException(-600046,
					new Object[0], ioExp);
		} finally {

			// Make buffer to null in case of large file
			if (isLargeBuffer(encryptedData) || isLargeBuffer(decryptedData)) {
				encryptedData = null;
				decryptedData = null;
				System.gc();
			}

			closeFile(protectedFileAccess, false);
			closeFile(tmpOrgFileAccess, false);
		}
	}

	/********************************************
	 * Check File Protection
	 ********************************************/

	public static boolean isProtectedFile(String filePath)
			throws WSClientException {
		final String methodName = "WSClient :: isProtectedFile : ";

		checkInitialized(true);
		logDebug(methodName + "Library is initialized.");

		// Input file should not be null
		logDebug(methodName + " Checking whether the file path is empty or not.");
		if (WSClientUtil.isNullOrBlank(filePath)) {
			logInfo(methodName + " File is missing ");
			throw new WSClientException(-600019);
		}

		// Input file should exist and should be a file
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			logInfo(methodName + " File to be protected does not exist "
					+ file);
			throw new WSClientException(WSExceptionConstants.INVALID_FILE,
					new Object[] { file });
		}

		RandomAccessFile fileRef = null;
		boolean isFileProtected = false;
		try {
			fileRef = WSClientUtil.openRandomAccessFile(file,
					WSClientUtil.readWriteSyncMode);
			isFileProtected = FileMetadata.isFileProtected(fileRef);

		} finally {
			closeFile(fileRef, false);
		}

		return isFileProtected;
	}

	public static boolean isProtectedFile(byte[] fileContents)
			throws WSClientException {
		final String methodName = "WSClient :: isProtectedFile : ";

		checkInitialized(true);
		logDebug(methodName + "Library is initialized.");

		return FileMetadata.isFileProtectedBytes(fileContents);
	}

	/********************************************
	 * Support File Type
	 ********************************************/
	public static boolean isSupportedFile(String filePath)
			throws WSClientException {
		final String methodName = "WSClient :: isSupportedFile : ";

		checkInitialized(true);
		logDebug(methodName + "Library is initialized.");

		// Input file should not be null
		logDebug(methodName + " Checking whether the file path is empty or not.");
		if (WSClientUtil.isNullOrBlank(filePath)) {
			logInfo(methodName + " File is missing ");
			throw new WSClientException(-600019);
		}

		// Get the file extension
		File file = new File(filePath);
		String extension = WSClientUtil.getFileExtension(file
				.getName());
		if (WSClientUtil.isNullOrBlank(extension)) {
			return false;
		}

		return supportedExtensions.isSupported(extension);
	}

	/***********************************************************
	 * LOGGING FUNCTIONS
	 ***********************************************************/
	public static void logInfo(String message) throws WSClientException {
		if (loggerReady == false) {
			System.out.println(message);
			return;
		}

		logger.info(message);
	}

	public static void logError(String message, Throwable e)
			throws WSClientException {
		if (loggerReady == false) {
			System.out.println(message);
			e.printStackTrace();
			return;
		}

		logger.error(message, e);
	}

	public static void logDebug(String message) throws WSClientException {
		if (loggerReady == false) {
			return;
		}
		logger.debug(message);
	}

	/***********************************************
	 * INTERNAL LOGGING FUNCTIONS
	 ***********************************************/
	public static void logInternalInfo(String message) {
		if (!initialized) {
			return;
		}

		try {
			logInfo(message);
		} catch (Exception e) {
			// Ignore all exceptions
		}
	}

	public static void logInternalError(String message, Throwable t) {
		if (!initialized) {
			return;
		}

		try {
			logError(message, t);
		} catch (Exception e) {
			// Ignore all exceptions
		}
	}

	public static void logInternalDebug(String message) {
		if (!initialized) {
			return;
		}

		try {
			logDebug(message);
		} catch (Exception e) {
			// Ignore all exceptions
		}
	}

	/****************************************************
	 * PRIVATE FUNCTIONS
	 ****************************************************/

	/**
	 * @return true if library is initialized
	 * @throws <code>WSClientException<code> If property is required to 
	 * be true but it library is not initialized 
	 */
	private static boolean checkInitialized(boolean shouldBeInit)
			throws WSClientException {
		if (initialized == false && shouldBeInit == true) {
			throw new WSClientException(-600022);
		}

		return initialized;
	}

	protected static void initLogger(File libraryFolder, boolean initLogger)
			throws WSClientException {

		if (initLogger) {

			// 1.Create the logger object
			String log4jConfig = libraryFolder.getAbsolutePath()
					+ File.separator + LOG4J_CONFIG_PATH;
			Properties log4jProperty = new Properties();
			try (FileInputStream log4jStream = new FileInputStream(log4jConfig)) {

				// 2. Load the logger properties
				log4jProperty.load(log4jStream);
				log4jConfigured = true;

			} catch (FileNotFoundException fnfException) {
				throw new WSClientException(-600011,
						new Object[] { log4jConfig }, fnfException);
			} catch (IOException ioException) {
				throw new WSClientException(-600012,
						new Object[0], ioException);
			}

			// 3. Configure the logger
			PropertyConfigurator.configure(log4jProperty);
		}

		// 4. Initialize the logger object
		logger = Logger.getLogger(loggerName);
		if (logger == null) {
			throw new WSClientException(-600013,
					new Object[] { "WSClient" });
		}

		// 5. Modify the file paths
		FileAppender appender = (FileAppender) logger
				.getAppender(appenderName);
		if (appender == null) {
			throw new WSClientException(-600014,
					new Object[] { "WSClient" });
		}

		appender.setFile(libraryFolder.getAbsolutePath() + File.separator
				+ appender.getFile());
		appender.activateOptions();

		// 6. Log a debug message
		logger.debug("Debug logger initialized");
	}

	private static String getSecretKey() {
		if (WSClientUtil.isNullOrBlank(secretKey)) {
			synchronized (lock) {
				if (WSClientUtil.isNullOrBlank(secretKey)) {

					StringBuffer buff = new StringBuffer();

					buff.append("SECRET_PART_1");

					buff.append("SECRET_PART_2");

					buff.append("SECRET_PART_3");

					buff.append("SECRET_PART_4");

					buff.append("SECRET_PART_5");

					secretKey = buff.toString();
				}
			}
		}

		return secretKey;
	}

	private static byte[] decryptCipherKey(String encryptedKeyHex, String fileId,
			String serverId) throws WSClientException {

		try {
			// Build secret key
			String keySeed = fileId + serverId + getSecretKey();
			// Build unicode version of the String
			byte[] keySeedBytes = keySeed.getBytes("UTF-16LE");

			byte secretCipherKey[] = WSClientUtil.sha1(keySeedBytes);

			// Convert it into hexcompact upto the key size requested
			String actualSecretKey = WSClientUtil.bytesToHexCompact(
					secretCipherKey).substring(0, keyLength);

			CipherAlgorithm coreCipher = CipherAlgorithm
					.create(CipherAlgorithm.AES_MODE);

			byte encryptedCipherKey[] = WSClientUtil.hexToBytes(encryptedKeyHex);
			byte decryptedCipherKey[] = new byte[encryptedCipherKey.length];

			// Decrypt the cipher key
			byte[] secretKeyBytes = WSClientUtil.toUtf8Bytes(actualSecretKey);
			coreCipher.decrypt(encryptedCipherKey, decryptedCipherKey,
					encryptedCipherKey.length, secretKeyBytes, keyLength, ivLength);

			return decryptedCipherKey;
		} catch (UnsupportedEncodingException ex) {
			throw new WSClientException(-600000,
					new Object[] { ex.getMessage() }, ex);
		}
	}

	public static String getFileHeader(String filePath)
			throws WSClientException {
		checkInitialized(true);
		final String methodName = "WSClient :: getFileHeader : ";
		logDebug(methodName + " STARTS. ");
		return readFileHeader(filePath).getHeaderXML();
	}

	public static String getFileId(String filePath) throws WSClientException {
		final String methodName = "WSClient :: getFileId : ";
		logDebug(methodName + " STARTS. ");
		checkInitialized(true);
		return readFileHeader(filePath).getFileId();
	}

	private static FileHeader readFileHeader(String filePath)
			throws WSClientException {

		String methodName = "WSClient :: getFileHeaderObject : ";
		logDebug(methodName + " STARTS. ");

		File file = null;
		RandomAccessFile fileAccess = null;

		try {
			if (WSClientUtil.isNullOrBlank(filePath)) {
				logInfo(methodName + " File name is empty ");
				throw new WSClientException(-600019);
			}

			file = new File(filePath);
			if (!file.exists() || !file.isFile()) {
				logInfo(methodName + " File does not exist ");
				throw new WSClientException(WSExceptionConstants.INVALID_FILE, new Object[] { filePath });
			}

			logDebug(methodName + " Opening the file in exclusive mode. ");
			fileAccess = WSClientUtil.openRandomAccessFile(file, WSClientUtil.readWriteSyncMode);

			logDebug(methodName + "Validating the file size");
			if (!WSClientUtil.hasLengthAtLeast(fileAccess, FileHeader
					.getBufferSize())) {
				logInfo(methodName + " File Size is less than "
						+ FileHeader.getBufferSize()
						+ " hence not a protected file.");
				throw new WSClientException(WSExceptionConstants.UNPROTECTED_FILE);
			}

			logDebug(methodName + " Reading File Header ");
			FileHeader fileHeader = new FileHeader();
			fileHeader.readHeader(fileAccess);

			logDebug(methodName + " Generating the XML ");
			return fileHeader;

		} catch (IOException ioEx) {
			logInfo(methodName + "IOException Occured" + ioEx.getMessage());
			throw new WSClientException(-600046, new Object[0], ioEx);
		} finally {
			closeFile(fileAccess, false);
			logDebug(methodName + " ENDS. ");
		}

	}

	private static void closeFile(RandomAccessFile fileAccess,
			boolean throwExceptionOnClose) throws WSClientException {
		final String methodName = "WSClient :: closeFile ";
		logDebug(methodName + "STARTS");

		try {
			if (fileAccess != null) {
				fileAccess.close();
			}
		} catch (IOException ioexp) {
			logInfo("File Can not be closed. Exception is "
					+ ioexp.getMessage());
			if (throwExceptionOnClose) {
				throw new WSClientException(-600045, new Object[0], ioexp);
			}
		}
		logDebug(methodName + "ENDS");
	}

	private static boolean isLargeBuffer(byte[] bufferData) {
		if (bufferData != null
				&& bufferData.length >= LARGE_BUFFER_THRESHOLD) {
			return true;
		}
		return false;
	}
}
