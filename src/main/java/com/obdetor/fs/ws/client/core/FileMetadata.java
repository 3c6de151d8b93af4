package com.obdetor.fs.ws.client.core;

import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.crypto.CipherAlgorithm;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * This class represents the metadata block of a protected file.
 * 
 */
public class FileMetadata {

	/** The offset 0      */
	private static final int OFFSET_ZERO = 0;

	/** Forward Header Version Offset         */
	private static final int FWD_HEADER_VERSION_OFFSET = 64;
	
	/** Current Header Version Offset     */
	private static final int CURRENT_HEADER_VERSION_OFFSET = 68;

	/** Header Size Offset      */
	private static final int HEADER_SIZE_OFFSET = 72;

	/** Header digest Offset    */
	private static final int HEADER_DIGEST_OFFSET = 76;

	/** Buffer File Size Offset         */
	private static final int BUFFER_FILE_SIZE_OFFSET = 116;

	/** Algo Type Offset         */
	private static final int ALGO_TYPE_OFFSET = 120;

	/** Key Length Offset      */
	private static final int KEY_LENGTH_OFFSET = 124;
	
	/** Block Length Offset   */
	private static final int BLOCK_LENGTH_OFFSET = 128;
	
	/** File Extension Offset: UTF-8, zero padded; all zeros when no extension was stored */
	private static final int FILE_EXTENSION_OFFSET = 132;

	/** File Extension Length   */
	private static final int FILE_EXTENSION_LENGTH = 32;


	/** Signature Length    */
	private static final int SIGNATURE_LENGTH = 64;

	/** Digest Length      */
	private static final int DIGEST_LENGTH = 40;
	
	/** Supported Forward Version         */
	private static final int SUPPORTED_FWD_VERSION = 3;
	
	/** Current Supported Version      */
	private static final int CURRENT_SUPPORTED_VERSION = 3;
	
	/** Minimum Supported Version      */
	private static final int MIN_SUPPORTED_VERSION = 3;
	
	/** Default Key Length     */
	private static final int DEFAULT_KEY_LENGTH = 16;
	
	/** Default Block Length     */
	private static final int DEFAULT_BLOCK_LENGTH = 16;

	/** Start Offset in this file where the File Header is found. */
	private int startOffset;

	/** Signature To be present in the file.      */
	private byte[] signatureBytes = getSignature();

	/** Minimum Forward Header Version       */
	private int fwdHeaderVersion =SUPPORTED_FWD_VERSION;

	/** Current Header Version       */
	private int currentHeaderVersion = CURRENT_SUPPORTED_VERSION;

	/** Header Size of the Buffer File. */
	private int headerSize;

	/** Buffer File Size which actually contains the header and encrypted content.
	    This field also represents the offset of encrypted file where the header might be present.   */
	private int bufferFileSize;

	/** Digest of the HeaderBytes */
	private byte[] headerDigest;

	/** Algorithm Type used for protecting the File Header.     */
	private int algoType;
	
	/** Key Length of the Key used for encrypting the file.     */
	private int keyLength = DEFAULT_KEY_LENGTH;

	/** Block Length of the Key used for encrypting the file.     */
	private int blockLength = DEFAULT_BLOCK_LENGTH;

	/** Extension of the original file, without the dot; empty when none was stored. */
	private String fileExtension = "";

	/** Lock Variable for controlling set and get of current metadata block. */
	private static String SYNC_LOCK = "SYNC_VARIABLE";
	
	/** Metadata has to always be written to 1 kb */
	private static final int METADATA_SIZE = 1024;
	
	/** Smallest offset at which the Metadata may be stored. **/
	public static final int MIN_OFFSET = 60*1024;
	
	/**
	 * Largest slot the metadata block can start at (1 MB minus 4 KB). roundUpToOffset never
	 * returns more than this, and readMetadataBlock reads no further than this slot plus one block
	 * and one file header.
	 */
	public static final int MAX_OFFSET = 1020*1024;
	
	/**
	 * Candidate start offsets in ascending order; each is a power-of-two KB minus 4 KB. The
	 * ascending order matters: roundUpToOffset picks the first slot that fits, and getStartOffset
	 * returns the first slot whose signature matches.
	 */
	private static int[] OFFSETS = { MIN_OFFSET, 124*1024, 252*1024, 508*1024,
		MAX_OFFSET };

	/** This variable is used for identifying the DC signature. */
	private static volatile byte[] cachedSignature = null;
	

	/**
	 * Default Constructor. Initializes the variables.
	 */
	public FileMetadata() {
		// Default algorithm type that write() stores unless read() has replaced it with the value
		// from the file.
		algoType = CipherAlgorithm.AES_MODE;
	}

	/**
	 * This method checks whether the signature present in the file, 
	 * matches with that of DC's signature.
	 * 
	 * @param bytes
	 *            Byte array to check for Signature
	 * @return true, if the signature matched, false otherwise.
	 * @throws WSClientException 
	 */
	private static boolean matchSignature(boolean throwException, byte[] bytes ) throws WSClientException {
		final String methodName = "Filemetadata :: matchSignature : ";
		WSClientLibrary.logDebug(methodName + 	" STARTS. ");
		
		/** If the length of array signature portion is more than what is 
		 * expected then do not proceed matching the signature. Further also compare the
		 * byte arrays and return the same.
		 */
		if ( bytes.length == getSignature().length && 
				Arrays.equals(bytes, getSignature() ) ) {
			WSClientLibrary.logDebug(methodName + 	" ENDS. ");
			return true;
		}
		WSClientLibrary.logInfo(methodName + 	" Signatures are not matched ");
		if( throwException ) {
			throw new WSClientException(WSExceptionConstants.UNPROTECTED_FILE);
		} else  {
			return false;
		}
	}

	/**
	 * This method returns the size of the File Metadata block.
	 * 
	 * @return File Metadata Size
	 */
	public static int getMetadataSize() {
		return METADATA_SIZE;
	}
	
	
	/**
	 * This method validates the minimum forward version present in Metadata with that
	 * of supported version.
	 * 
	 * @throws WSClientException
	 */
	private boolean validateFwdHeaderVersion( boolean throwException ) throws WSClientException {
		final String methodName = getClass().getName()
				+ " :: validateFWDHeaderVersion : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// Rejects only when both values differ from SUPPORTED_FWD_VERSION (3). If
		// currentHeaderVersion is 3, any forward version passes. read() runs it once both values
		// are read from the block.
		if (currentHeaderVersion != SUPPORTED_FWD_VERSION && 
				( fwdHeaderVersion > SUPPORTED_FWD_VERSION
				|| fwdHeaderVersion < SUPPORTED_FWD_VERSION)) {
			WSClientLibrary.logDebug(methodName + " minFwdHeaderVersion " + fwdHeaderVersion
							+ " is less than supported version "
							+ SUPPORTED_FWD_VERSION);
			if( throwException ) {
				throw new WSClientException(WSExceptionConstants.WSCLIENT_VERSION_NOT_SUPPORTED);
			} else {
				return false;
			}
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
		return true;
	}
	
	/**
	 * This method validates the key length of 16
	 * 
	 * @throws WSClientException
	 */
	private boolean validateHeaderKeyLength( boolean throwException ) throws WSClientException {
		final String methodName = getClass().getName()	+ " :: validateHeaderkeyLength : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// Only a key length of exactly 16 is accepted. Both validators report failure as -600048.
		if (keyLength != DEFAULT_KEY_LENGTH ) {
			WSClientLibrary.logDebug(methodName + 
					" This file is protected with the 32bit version of the DC");
			if( throwException ) {
				throw new WSClientException(WSExceptionConstants.WSCLIENT_VERSION_NOT_SUPPORTED);
			} else {
				return false;
			}
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
		return true;
	}
	
	/**
	 * This method returns the Signature to be present in the File Header.
	 * 
	 * @return Signature to be present in the File Header.
	 */
	private static byte[] getSignature() {
		if (cachedSignature == null) {
			synchronized (SYNC_LOCK) {
				// Second check under the lock, so two threads that both saw null do not each build
				// the array.
				if (cachedSignature == null) {
					byte[] tempSignature = new byte[SIGNATURE_LENGTH];
					tempSignature[0] = 70;
					tempSignature[1] = 88;
					tempSignature[2] = 73;
					tempSignature[3] = 77;
					tempSignature[4] = 76;
					tempSignature[5] = 72;
					tempSignature[6] = 68;
					tempSignature[7] = 69;
					tempSignature[8] = 83;
					tempSignature[9] = 65;
					tempSignature[10] = 65;
					tempSignature[11] = 67;
					tempSignature[12] = 65;
					tempSignature[13] = 73;
					tempSignature[14] = 68;
					tempSignature[15] = 78;
					tempSignature[16] = 85;
					tempSignature[17] = 73;
					tempSignature[18] = 73;
					tempSignature[19] = 65;
					tempSignature[20] = 66;
					tempSignature[21] = 77;
					tempSignature[22] = 85;
					tempSignature[23] = 82;
					tempSignature[24] = 77;
					tempSignature[25] = 69;
					tempSignature[26] = 46;
					tempSignature[27] = 68;
					tempSignature[28] = 84;
					tempSignature[29] = 68;
					tempSignature[30] = 76;
					tempSignature[31] = 46;
					tempSignature[32] = 69;
					tempSignature[33] = 84;
					tempSignature[34] = 86;
					tempSignature[35] = 80;
					tempSignature[36] = 89;
					tempSignature[37] = 71;
					tempSignature[38] = 83;
					tempSignature[39] = 79;
					tempSignature[40] = 75;
					tempSignature[41] = 84;
					tempSignature[42] = 76;
					tempSignature[43] = 79;
					tempSignature[44] = 79;
					tempSignature[45] = 80;
					tempSignature[46] = 67;
					tempSignature[47] = 78;
					tempSignature[48] = 72;
					tempSignature[49] = 67;
					tempSignature[50] = 76;
					tempSignature[51] = 73;
					tempSignature[52] = 69;
					tempSignature[53] = 84;
					tempSignature[54] = 69;
					tempSignature[55] = 69;
					tempSignature[56] = 82;
					tempSignature[57] = 79;
					tempSignature[58] = 76;
					tempSignature[59] = 67;
					tempSignature[60] = 69;
					tempSignature[61] = 83;
					tempSignature[62] = 78;
					tempSignature[63] = 84;
					cachedSignature = tempSignature;
				}
			}
		}
		return cachedSignature;
	}

	/**
	 * This method reads the File Header present within the file represented 
	 * by this instance of RandomAccessFile.
	 * @param rBufferFile
	 *            RandomAccessFile reference of the file in which the File
	 *            Header is to be searched.
	 * @throws WSClientException
	 * @throws IOException
	 */
	public void read(RandomAccessFile rBufferFile) throws WSClientException,
			IOException {
		final String methodName = getClass().getName() + " :: read : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		WSClientLibrary.logDebug(methodName + " Setting the File Offset to start and reading till max File Meta Data.");
		
		// Every field below is located relative to startOffset. The signature slot must be found
		// first; a file with no matching slot fails here with -600010.
		byte[] bytes = readMetadataBlock(rBufferFile);

		// Reading the Signature Bytes
		WSClientLibrary.logDebug(methodName + " validating the signature");
		startOffset = getStartOffset(bytes, true);
		WSClientLibrary.logDebug(methodName + " Signature Starts Found ");
		readFields(bytes, startOffset);
	}

	/**
	 * This method reads the metadata block that starts at the beginning of the given buffer, as
	 * an HTML wrapped file holds it.
	 * 
	 * @param buffer
	 *            The metadata block, followed by anything.
	 * @throws WSClientException
	 */
	public void readFromBuffer(byte[] buffer) throws WSClientException {
		final String methodName = getClass().getName() + " :: readFromBuffer : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		matchSignature(true, Arrays.copyOf(buffer, SIGNATURE_LENGTH));
		readFields(buffer, 0);
	}

	/**
	 * Reads the fields of the metadata block that starts at blockOffset in bytes.
	 */
	private void readFields(byte[] bytes, int blockOffset) throws WSClientException {
		final String methodName = getClass().getName() + " :: read : ";
		WSClientLibrary.logDebug(methodName + " reading the min forward header version and validating the same.");
		
		//Reading the Forward Header Version
		fwdHeaderVersion = WSClientUtil.makeIntFromBytes(bytes, blockOffset+FWD_HEADER_VERSION_OFFSET);
		WSClientLibrary.logDebug(methodName + " min forward header version is " + fwdHeaderVersion);
		
		currentHeaderVersion = WSClientUtil.makeIntFromBytes(bytes, blockOffset + CURRENT_HEADER_VERSION_OFFSET);
		WSClientLibrary.logDebug(methodName + " Current header version is " + currentHeaderVersion);
		// Validation throws part-way through, so a failed read leaves the fields read so far
		// already changed on this instance.
		validateFwdHeaderVersion(true);
		
		headerSize = WSClientUtil.makeIntFromBytes(bytes,blockOffset + HEADER_SIZE_OFFSET);
		WSClientLibrary.logDebug(methodName + " Header Size is " + headerSize);
		
		//Reading the Header Digest
		WSClientLibrary.logDebug(methodName + " reading the Header Digest.");
		headerDigest = new byte[DIGEST_LENGTH];
		// Digest occupies bytes 76 to 115 of the block (40 bytes), ending exactly where the buffer
		// file size field at 116 begins.
		System.arraycopy(bytes, blockOffset + HEADER_DIGEST_OFFSET, headerDigest, 0, DIGEST_LENGTH);
		
		//Read buffer File Size..
		bufferFileSize = WSClientUtil.makeIntFromBytes(bytes,blockOffset + BUFFER_FILE_SIZE_OFFSET);
		WSClientLibrary.logDebug(methodName + " buffer file size is " + bufferFileSize);
		
		// Reading the AlgoType
		WSClientLibrary.logDebug(methodName + " reading the Algorithm Type used for protecting the Header.");
		algoType = WSClientUtil.makeIntFromBytes(bytes,blockOffset + ALGO_TYPE_OFFSET);
		
		//Reading the Key Length..
		keyLength  = WSClientUtil.makeIntFromBytes(bytes, blockOffset + KEY_LENGTH_OFFSET ); 
		// Key length is validated before the block length is read, so a rejected file never
		// updates blockLength.
		validateHeaderKeyLength(true);
		
		//Reading the Block Length.
		WSClientLibrary.logDebug(methodName + " reading the Block Length." );
		blockLength = WSClientUtil.makeIntFromBytes(bytes, blockOffset + BLOCK_LENGTH_OFFSET );

		int extensionLength = 0;
		while (extensionLength < FILE_EXTENSION_LENGTH && bytes[blockOffset + FILE_EXTENSION_OFFSET + extensionLength] != 0) {
			extensionLength++;
		}
		fileExtension = new String(bytes, blockOffset + FILE_EXTENSION_OFFSET, extensionLength, StandardCharsets.UTF_8);
		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	/**
	 * This method creates the bytes of file meta data and writes the same into the given file.
	 * 
	 * @param rBufferFile
	 *            RandomAccessFile instance representing the file to which the
	 *            header is to be written.
	 * @throws WSClientException
	 */
	public void write(RandomAccessFile rBufferFile)
			throws WSClientException  {
		final String methodName = getClass().getName() + " :: write : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		try {
			WSClientLibrary.logDebug(methodName + " Writing the File Metadata in the temp array. ");
			// The block is always 1024 bytes, zero-filled. Unused bytes after the last field (from
			// 164 on) are written as zeros.
			byte[] tempBytes = new byte[getMetadataSize()];
			Arrays.fill(tempBytes, (byte)0);
			//Writing Signature to the array
			WSClientLibrary.logDebug(methodName + "writing signature to the array ");
			System.arraycopy(signatureBytes, OFFSET_ZERO, tempBytes,	OFFSET_ZERO, signatureBytes.length);

			//Writing the fwd Header Version to the byte array.
			WSClientLibrary.logDebug(methodName + "writing fwd header version to the array ");
			byte[] fwdHeaderVersionBytes = WSClientUtil.intToBytes(fwdHeaderVersion);
			System.arraycopy(fwdHeaderVersionBytes, OFFSET_ZERO, tempBytes,	FWD_HEADER_VERSION_OFFSET, fwdHeaderVersionBytes.length);

			//Writing the current Header Version to the byte array.
			WSClientLibrary.logDebug(methodName + "writing current header version to the array ");
			byte[] currentHeaderVersionBytes = WSClientUtil.intToBytes(currentHeaderVersion);
			System.arraycopy(currentHeaderVersionBytes, OFFSET_ZERO, tempBytes,	CURRENT_HEADER_VERSION_OFFSET, currentHeaderVersionBytes.length);
		
			//Writing HeaderSize to the byte array.
			WSClientLibrary.logDebug(methodName + "writing header size to the array ");
			byte[] headerSizeBytes = WSClientUtil.intToBytes(headerSize);
			System.arraycopy(headerSizeBytes, OFFSET_ZERO, tempBytes, HEADER_SIZE_OFFSET,headerSizeBytes.length);
			
			//Writing the Header Digest to the byte array.
			WSClientLibrary.logDebug(methodName + "writing header digest to the array ");
			// headerDigest must be set before write() is called. read() takes exactly
			// DIGEST_LENGTH bytes from this position.
			System.arraycopy(headerDigest, 0, tempBytes, HEADER_DIGEST_OFFSET,headerDigest.length);
			
			//Writing the Buffer Size to the byte array.
			WSClientLibrary.logDebug(methodName + "writing buffer size to the array ");
			byte[] bufferSizeBytes = WSClientUtil.intToBytes(bufferFileSize);
			System.arraycopy(bufferSizeBytes, 0, tempBytes,BUFFER_FILE_SIZE_OFFSET, bufferSizeBytes.length);

			//Writing the AlgoType to the byte array.
			WSClientLibrary.logDebug(methodName + "writing Algo type to the array ");
			byte[] algoTypeBytes = WSClientUtil.intToBytes(algoType);
			System.arraycopy(algoTypeBytes, 0, tempBytes,ALGO_TYPE_OFFSET, algoTypeBytes.length);
			
			//Writing the Key Length to the byte array.
			WSClientLibrary.logDebug(methodName + "writing ket length to the array ");
			byte[] keyLengthBytes = WSClientUtil.intToBytes(keyLength);
			System.arraycopy(keyLengthBytes, 0, tempBytes,KEY_LENGTH_OFFSET, keyLengthBytes.length);
			
			//Writing the Block Length to the byte array.
			WSClientLibrary.logDebug(methodName + "writing block length to the array ");
			byte[] blockLengthBytes = WSClientUtil.intToBytes(blockLength);
			System.arraycopy(blockLengthBytes, 0, tempBytes,BLOCK_LENGTH_OFFSET, blockLengthBytes.length);

			byte[] fileExtensionBytes = fileExtension.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(fileExtensionBytes, 0, tempBytes, FILE_EXTENSION_OFFSET, Math.min(fileExtensionBytes.length, FILE_EXTENSION_LENGTH));
		
			WSClientLibrary.logDebug(methodName + "writing Filemetadata to the file ");
			
			// The block goes to the first slot at or above the data size. For example,
			// bufferFileSize 70000 gives slot 126976 (124 KB), and bufferFileSize 0 gives 61440.
			startOffset = roundUpToOffset(bufferFileSize);
			
			rBufferFile.seek(startOffset);
			//Write Bytes of File Header to the Buffer File..
			rBufferFile.write(tempBytes);
			
		} catch (IOException e) {
			WSClientLibrary.logError(methodName + "IOException occured while writing the metadata to the file " + e.getMessage(), e);
			// Any I/O failure during the seek or the write is reported as -600044.
			throw new WSClientException(-600044);
		}
		WSClientLibrary.logDebug(methodName + " ENDS. ");
	}

	/**
	 * This method returns the Header Size.
	 * 
	 * @return the headerSize
	 */
	public int getHeaderSize() {
		return headerSize;
	}

	/**
	 * This method returns the Buffer File Size.
	 * 
	 * @return Buffer File Size.
	 */
	public int getBufferFileSize() {
		return bufferFileSize;
	}

	/**
	 * This method returns the Hedaer Digest.
	 * 
	 * @return the headerDigest
	 */
	public byte[] getHeaderDigest() {
		return headerDigest;
	}

	/**
	 * This method returns the algorithm used for protecting the File Header.
	 * 
	 * @return Algorithm Type.
	 */
	public int getAlgoType() {
		return algoType;
	}
	
	/**
	 * This method returns the key length.
	 * 
	 * @return Key Length
	 */
	public int getKeyLength() {
		return keyLength;
	}

	/**
	 * This method returns the block length.
	 * 
	 * @return Block Length
	 */
	public int getBlockLength() {
		return blockLength;
	}
	

	/**
	 * This method returns the extension of the original file.
	 * 
	 * @return File Extension, empty when none was stored.
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * This method sets the extension of the original file, stored by write().
	 * 
	 * @param fileExtension
	 *            the extension, without the dot
	 */
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * This method sets the Header Size.
	 * 
	 * @param headerSize
	 *            the headerSize to set
	 */
	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	/**
	 * This method sets the Header Digest.
	 * 
	 * @param headerDigest
	 *            the headerDigest to set
	 */
	public void setHeaderDigest(byte[] headerDigest) {
		this.headerDigest = headerDigest;
	}

	/**
	 * This method sets the Buffer File Size.
	 * 
	 * @param bufferFileSize
	 *            the Buffer File Size to set
	 */
	public void setBufferFileSize(int bufferFileSize) {
		this.bufferFileSize = bufferFileSize;
		// Keeps startOffset in step with the slot that write() will use for this size.
		this.startOffset = roundUpToOffset(this.bufferFileSize); 
	}

	/**
	 * This method checks whether the given randomAccessFile is a protected file. 
	 * 
	 * @param rBufferFile
	 *            RandomAccessFile instance representing the file to be checked.
	 * @return true if the file is a protected file, false otherwise.
	 * @throws WSClientException
	 * 
	 * @see FileHeader
	 */
	public static boolean isFileProtected(RandomAccessFile rBufferFile) throws WSClientException {
		final String methodName = "isFileProtected :: read : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		try {
			WSClientLibrary.logDebug(methodName + " Validating the File Length ");
			// Files shorter than FileHeader.getBufferSize() are rejected without reading any
			// content.
			if( !WSClientUtil.hasLengthAtLeast(rBufferFile, FileHeader.getBufferSize()) ) {
				WSClientLibrary.logDebug(methodName + " File Size is less than "  + FileHeader.getBufferSize() + 
				" hence not a protected file.");
				return false;
			}
			WSClientLibrary.logDebug(methodName + " Reading the File Contents till Max Metadata ");
			byte[] bytes = readMetadataBlock(rBufferFile);
			return isFileProtectedBytes(bytes);
		} catch (IOException e) {
			WSClientLibrary.logError(methodName + "IOException occured while reading the metadata from file " + e.getMessage(), e);
			throw new WSClientException(-600043);
		}
	}

	/**
	 * This method checks whether the given bytes belong to a protected file. 
	 * 
	 * @param bytes
	 *            Byte Instance representing the contents of the file to be checked.
	 * @return true if the bytes belong to a protected file, false otherwise.
	 * @throws WSClientException
	 * 
	 */
	public static boolean isFileProtectedBytes(byte[] bytes ) throws WSClientException {
		final String methodName = "FileMetadata :: isFileProtected : ";
		WSClientLibrary.logDebug(methodName + " STARTS. ");
		// A null array or one that is too short counts as not protected rather than as an error. A
		// signature mismatch also returns false and never throws.
		if( bytes == null ) {
			return false;
		}
		WSClientLibrary.logDebug(methodName + " Validating the Length of bytes ");
		if( !WSClientUtil.isAtLeast(bytes.length, FileHeader.getBufferSize()) ) {
			WSClientLibrary.logDebug(methodName + " File Size is less than "  + FileHeader.getBufferSize() + 
			" hence not a protected file.");
			return false;
		}
		// Now this means that the file size is greater or equal to what we want.
		// Validate the signature and startOffset          
		WSClientLibrary.logDebug(methodName + "Validating the signature and StartOffset.");
		if( getStartOffset(bytes, false) == -1 ) {
			return false;
		}
		return true;
	}
	
	/**
	 * This method returns the round up offset to store metadata.
	 * 
	 * Max offset that can be returned is 1020 * 1024 (1MB - 4KB). 
	 * 
	 * @param dataSize
	 *            Size of the encrypted data.
	 * @return round up offset
	 */
	public static int roundUpToOffset(int dataSize) {
		// The assert only fires when assertions are enabled. Otherwise any size above MAX_OFFSET
		// falls through and gets MAX_OFFSET.
		assert( dataSize <= MAX_OFFSET );
		// Get the metadata start offset. 
		for ( int i = 0; i < OFFSETS.length; i++) {
			if ( dataSize <= OFFSETS[i] ) {
				return OFFSETS[i];
			}
		}
		return MAX_OFFSET;
	}
	
	/**
	 * This method return offset of the metadata stored including the signature.
	 * 
	 * Signature should be the first 64 bytes to be been at the offset returned.
	 * This method does the corresponding match of the signature.
	 * 
	 * @param bytes 
	 * 		Byte Array in which to get the offset.
	 * @param failIfMismatch 
	 * 		True, If needs to be failed of signature does not match.
	 * @return offset at which the metadata starts. 
	 * @throws WSClientException 
	 */
	public static int getStartOffset( byte[] bytes, boolean failIfMismatch ) throws WSClientException {
		final String methodName = "FileMetadata : getStartOffset : ";
		WSClientLibrary.logDebug(methodName + " STARTS . ");
		assert ( bytes != null );
		int limit = bytes.length;
		boolean matchStatus = false;
		byte[] slotSignatureBytes = new byte[SIGNATURE_LENGTH];
		// A slot is tried only if the array holds the whole block plus a file header after it. The
		// scan stops at the first slot that does not fit, so later, larger slots are never
		// checked.
		for ( int i = 0 ; i < OFFSETS.length && limit >= ( OFFSETS[i] + getMetadataSize() + FileHeader.getHeaderSize() ); i++ ) {
			System.arraycopy(bytes, OFFSETS[i]+OFFSET_ZERO, slotSignatureBytes, 0, SIGNATURE_LENGTH);
			matchStatus = matchSignature(false, slotSignatureBytes);
			WSClientLibrary.logDebug(methodName + " Signature Match Status " + matchStatus + " at i=" + i);
			if ( matchStatus ) {
				return OFFSETS[i];
			}
		}
		WSClientLibrary.logDebug(methodName + " File Does not contain the signature.");
		if ( failIfMismatch ) {
			throw new WSClientException( WSExceptionConstants.UNPROTECTED_FILE );
		}
		return -1;
	}
	
	/**
	 * This method reads the contents of file till max File Metadata.
	 * 
	 * If the File Size is less than max File Metadata means the returned byte array length
	 * will be less than what is expected.
	 * 
	 * @param rBufferFile 
	 * 		RandomAccess File in which the Metadata is present.
	 * @return Byte Array which contains the contents of the file till max File Metadata.
	 * @throws IOException 
	 */
	private static byte[] readMetadataBlock( RandomAccessFile rBufferFile ) throws IOException {
		byte[] bytes;
		rBufferFile.seek(OFFSET_ZERO);
		//Allocate Bytes till the Max File Header Length.
		long fileSize = rBufferFile.length();
		// The cap covers the last slot plus one metadata block and one file header, which is all
		// getStartOffset can inspect. Shorter files are read whole.
		if (fileSize >= ( FileMetadata.MAX_OFFSET + FileMetadata.getMetadataSize()
				+ FileHeader.getHeaderSize() ) ) {
			bytes = new byte[FileMetadata.MAX_OFFSET
					+ FileMetadata.getMetadataSize() + FileHeader.getHeaderSize()];
		} else { 
			// The cast cannot overflow here, because fileSize is below the int-sized cap in this
			// branch.
			bytes = new byte[(int)fileSize];
		}
		//Read all the bytes to the allocated byte array.
		if( WSClientUtil.readFully(rBufferFile, bytes) != bytes.length ) {
			throw new IOException("Can not read till the contents of the file till Header.");
		}
		return bytes;
	}
	
	/**
	 * This method returns the Start Offset at which the file metadata starts.
	 * @return Start Offset.
	 */
	public int getStartOffset() {
		return startOffset;
	}
}
