/*
 * Applies policy server responses to files on disk. Protect rewrites a plain file in place as a
 * template buffer, a header with metadata, and encrypted data; unprotect decrypts such a file back
 * in place, optionally renaming it to carry its stored extension. Both derive the data key in one
 * of two ways. One hashes the response's encrypted key with the file id, the server id and a fixed
 * key string; the other decrypts the response's request data with a request key and a
 * CryptoHandler. Before rewriting a file, each copies it to a temp file in the same folder and, if
 * a later step fails, restores from that copy. Header reads, HTML wrap and unwrap, and the support
 * checks share the extension table and the HTML wrapper set up by the constructor.
 */
package com.obdetor.fs.ws.client;

import com.obdetor.fs.helper.core.ProtectedFile;
import com.obdetor.fs.helper.core.UnprotectedFile;
import com.obdetor.fs.helper.core.UnwrapOutputDetails;
import com.obdetor.fs.helper.core.WrapperInputDetails;
import com.obdetor.fs.helper.util.FSHelperUtil;
import com.obdetor.fs.ws.client.response.FileDetailsXmlBuilder;
import com.obdetor.fs.ws.client.response.ProtectFileResponse;
import com.obdetor.fs.ws.client.response.UnprotectFileResponse;
import com.obdetor.fs.ws.client.config.WSClientConfig;
import com.obdetor.fs.ws.client.core.EncryptionDetails;
import com.obdetor.fs.ws.client.core.FileHeader;
import com.obdetor.fs.ws.client.core.FileLength;
import com.obdetor.fs.ws.client.core.FileMetadata;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.exception.WSExceptionConstants;
import com.obdetor.fs.ws.client.mail.interfaces.IMailInput;
import com.obdetor.fs.ws.client.mail.utilities.SMailFactory;
import com.obdetor.fs.ws.client.mail.utilities.SMailResult;
import com.obdetor.fs.ws.client.pscp.CryptoHandler;
import com.obdetor.fs.ws.client.core.FileExt;
import com.obdetor.fs.ws.client.core.SupportedExtensions;
import com.obdetor.fs.ws.client.util.WSClientUtil;
import com.obdetor.fs.ws.client.util.WSClientDateUtil;
import com.obdetor.fs.ws.client.util.XmlUtil;
import com.obdetor.fs.ws.client.crypto.CipherAlgorithm;
import com.obdetor.fs.ws.client.wrapper.html.HtmlWrapperHandler;
import com.obdetor.fs.ws.client.wrapper.html.helper.HtmlHelper;
import com.obdetor.fs.ws.client.wrapper.html.versions.InternalHtmlWrapperVersions;
import com.obdetor.smail.exception.SMailException;
import com.obdetor.smail.interfaces.SMail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class WSClient
{

  /**
   * Set as the last step of the constructor, after the HTML wrapper is ready. ensureInitialized
   * tests it.
   */
  private boolean       initialized;

  /**
   * Extension table taken from the config. Protect, wrap and the support checks look up a FileExt
   * by file extension here, and protect reads the template buffer from its template path.
   */
  private SupportedExtensions resourceManager;

  /**
   * Static, so one lock object guards the building of alphabetKey across all instances.
   */
  private static String syncLock = "SYNC_VARIABLE";

  /**
   * Reads headers from HTML-wrapped files and performs wrap, unwrap and the custom attribute,
   * metadata and locale reads. It is set once, by the constructor.
   */
  protected HtmlWrapperHandler htmlWrapper = null;
  
  /**
   * Built on first use by getAlphabetKey and then reused. It is the last part of the digest input
   * in decryptCipherKey.
   */
  private String alphabetKey = null;

  /**
   * Private constructor; instances are created through newInstance.
   * 
   * @param config
   */
  private WSClient(WSClientConfig config) throws WSClientException
  {

    // A blank policy server URL fails with -600003 before anything else is set up.
    if (WSClientUtil.isNullOrBlank(config.getPolicyServerUrl()))
    {
      throw new WSClientException(-600003, new String[]{"Policy Server Url"});
    }

    resourceManager = config.getResourceManager();

    // The handler is initialized before it is stored. If initialization throws, the constructor
    // fails and no instance is created.
    HtmlWrapperHandler htmlHandler = new HtmlWrapperHandler();
    htmlHandler.initialize(config);
    htmlWrapper = htmlHandler;
    
    // Reached only when every step above succeeded, so any instance that newInstance returns has
    // this flag set.
    initialized = true;

  }

  /**
   * The only way to get an instance. All config checks happen in the private constructor.
   */
  public static WSClient newInstance(WSClientConfig config)
      throws WSClientException
  {
    return new WSClient(config);
  }

  /**
   * This method generates details of the file to cookie in {@link String}
   * format.
   * 
   * @param file
   * @param fileName
   * @param displayName
   * @return {@link String} String containing file details.
   * @throws WSClientException
   */
  private String buildFileDetailsXml(File file, String fileName, String displayName) throws WSClientException
  {
    // Opens the real file only to read its length, stamps the current time in FS date format, and
    // passes the display file name, the real file name, the size, the time and a folder path to
    // FileDetailsXmlBuilder.
    String methodName = "WSClient :: getFileDetailsXML : ";
    WSClientLibrary.logDebug(methodName + " STARTS. ");
    RandomAccessFile rfile = null;
    WSClientLibrary.logDebug(methodName + " Checking whether the file exist or not ");
    try
    {
      WSClientLibrary.logDebug(methodName + " Opening the file in exclusive mode ");
      // The open file is closed by the finally block whether or not building succeeds. closeFile
      // is called with false, so a close error cannot replace the result.
      rfile = WSClientUtil.openRandomAccessFile(file, WSClientUtil.readWriteSyncMode);
      FileLength size = new FileLength(rfile.length());
      rfile.seek(0L);
      String timeStamp = WSClientDateUtil.getDateInFSFormat(Calendar.getInstance());
      // Without a folder part, the display name itself is used as the folder path
      String folderPath = "";
      // For "/d/report.pdf" the folder path is "/d". For a bare "report.pdf", getParent gives
      // null, and the check below makes the folder path the display name itself.
      File displayFile = new File(displayName);
      String displayFileName = displayFile.getName();
      folderPath = displayFile.getParent();
      if (displayName.equals(displayFileName))
        folderPath = displayName;
      return FileDetailsXmlBuilder.build(displayFileName, fileName, size, timeStamp, folderPath);
    }
    catch (IOException ioexception)
    {
      WSClientLibrary.logInfo(methodName + "IOException Occured"
          + ioexception.getMessage());
      // Any IOException while opening the file or reading its length becomes -600041, carrying the
      // file's absolute path.
      throw new WSClientException(-600041,
          new Object[]
          { file.getAbsolutePath() }, ioexception);
    }
    finally
    {
      WSClientLibrary.logDebug(methodName + " ENDS. ");
      closeFile(rfile, false);
      rfile = null;
    }
  }

  /**
   * decrypt the received response
   * @param responseNode
   * @param requestKey
   * @param cryptoHandler
   * @param keySize
   * @throws WSClientException 
   * @throws UnsupportedEncodingException 
   */
  private byte[] decryptResponse(Node responseNode, byte[] requestKey, CryptoHandler cryptoHandler, int keySize) throws WSClientException, UnsupportedEncodingException
  {
    // Expects a request-data child holding hex data, a SHA-1 hex digest and the plain size. The
    // data is AES-decrypted with requestKey, whose length is passed both as the key length and as
    // the third length argument.
    XPath xp = XPathFactory.newInstance().newXPath();
    Node requestDataNode = XmlUtil.getChildNode("request-data", responseNode, xp, true);
    String dataStr = XmlUtil.getString("data", requestDataNode, xp, true, null);
    String digest = XmlUtil.getString("digest", requestDataNode, xp, true, null);
    int dataSize = XmlUtil.getInt("size", requestDataNode, xp, true, 0);
    
    CipherAlgorithm cipher = CipherAlgorithm.create(CipherAlgorithm.AES_MODE);
    byte[] encryptedBytes = WSClientUtil.hexToBytes(dataStr);
    byte[] result = new byte[encryptedBytes.length];
    cipher.decrypt(encryptedBytes, result, encryptedBytes.length, requestKey, 
                     requestKey.length, requestKey.length);
    // The decrypted buffer is as long as the encrypted input, so it must hold at least the
    // declared size. With 48 decrypted bytes and a size of 40, the last 8 bytes are dropped. A
    // size larger than the buffer fails with -600091.
    if (result.length < dataSize)
    {
      throw new WSClientException(-600091, new Object[]{"request-data"});
    }
    byte[] finalResult = Arrays.copyOf(result, dataSize);
    byte[] computedDigest = WSClientUtil.sha1(finalResult);
    String computedDigestHex = WSClientUtil.bytesToHex(computedDigest);
    // Compares the hex strings exactly, so case matters. The digest covers only the trimmed plain
    // bytes, and a mismatch fails with -600092 naming request-data.
    if (!digest.equals(computedDigestHex))
    {
      throw new WSClientException(-600092, new Object[]{"request-data"});
    }
    
    // The plain data is UTF-16LE text. It is wrapped with a root element before parsing so that
    // the data-enc-key element can be found as a child.
    String dataStrDecrypted = new String(finalResult,"UTF-16LE");
    Node dataEncKeyNode = XmlUtil.getChildNode("data-enc-key", XmlUtil.parseDocument(XmlUtil.wrapWithRoot(dataStrDecrypted)), xp, true);
    String key = XmlUtil.getString("key", dataEncKeyNode, xp, true, null);
    String keyDigest = XmlUtil.getString("key-digest", dataEncKeyNode, xp, true, null);
    // The hex key is decrypted with the handler's private key and cut to keySize bytes. The SHA-1
    // of exactly those bytes must match key-digest, otherwise -600092 names data-enc-key.
    byte[] decryptedKey = cryptoHandler.decryptWithPrivateKey(WSClientUtil.hexToBytes(key));
    byte[] dataKey = Arrays.copyOf(decryptedKey,keySize);
    if (!keyDigest.equals(WSClientUtil.bytesToHex(WSClientUtil.sha1(dataKey))))
    {
      throw new WSClientException(-600092, new Object[]{"data-enc-key"});
    }
    return dataKey;  
  }
  /**
   * Derives the key for the file payload: the hex digest of fileId + serverId +
   * alphabet key, cut to the key length, is used to decrypt the given hex key.
   */    
  private byte[] decryptCipherKey(String encryptedKeyHex, String fileId, String serverId) throws WSClientException
  {
    // The order is fixed: fileId, then serverId, then the fixed key string, encoded as UTF-16LE.
    // Protect passes the response's file id and ps id, while unprotect passes the file id and
    // server id from the file header.
    String digestInput = fileId + serverId + getAlphabetKey();
    byte[] bytes;
    try
    {
      bytes = digestInput.getBytes("UTF-16LE");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new WSClientException(-600000,
          new Object[]
          { e.getMessage() }, e);
    }
    String digestKey = WSClientUtil.bytesToHex(WSClientUtil.sha1(bytes));
    // A SHA-1 hex string has 40 characters, so WSClientLibrary.keyLength must be at most 40 or
    // substring throws. The first keyLength hex characters, as UTF-8 bytes, form the AES key.
    digestKey = digestKey.substring(0, WSClientLibrary.keyLength);
    CipherAlgorithm cipher =  CipherAlgorithm.create(CipherAlgorithm.AES_MODE);
    byte[] encryptedKeyBytes = WSClientUtil.hexToBytes(encryptedKeyHex);
    // The output buffer has the input's length, and no trailing bytes are trimmed from the
    // decrypted key.
    byte[] result = new byte[encryptedKeyBytes.length];
    cipher.decrypt(encryptedKeyBytes, result, encryptedKeyBytes.length, WSClientUtil.toUtf8Bytes(digestKey), WSClientLibrary.keyLength, 
                      WSClientLibrary.ivLength);
    return result;
  }

  /**
   * This method returns the file header from the protected file
   * 
   * @param filepath
   * @return {@link String}
   * @throws WSClientException
   */
  public String getFileHeader(String filepath) throws WSClientException
  {
    // Returns the header XML of a raw protected file. HTML-wrapped files need
    // getHtmlWrappedFileHeader, which reads the header through the wrapper.
    this.ensureInitialized(true);
    WSClientLibrary.logDebug("WSClient :: getFileHeader : "
        + " STARTS. ");
    return getFileHeaderObject(filepath).getHeaderXML();
  }
  
  /**
   * This is public method to get header file from the html wrapped file
   * @param filepath
   * @return the header of file
   * @throws WSClientException
   */
  public String getHtmlWrappedFileHeader(String filepath) throws WSClientException
  {
    this.ensureInitialized(true);
    WSClientLibrary.logDebug("WSClient :: getFileHeader : "
        + " STARTS. ");
    return getHtmlWrappedFileHeaderObject(filepath).getHeaderXML();
  }

  /**
   * This method returns the file id from the protected file
   * 
   * @param filepath
   * @return {@link String}
   * @throws WSClientException
   */
  public String getFileId(String filepath) throws WSClientException
  {
    WSClientLibrary.logDebug("WSClient :: getFileId : "
        + " STARTS. ");
    this.ensureInitialized(true);
    // The file must exist and be at least FileHeader.getBufferSize() bytes long, as checked in
    // getFileHeaderObject.
    return getFileHeaderObject(filepath).getFileId();
  }

  
  /**
   * This method gets the file id from an html wrapped file
   * @param fileName
   * @return the file id
   * @throws WSClientException
   */
  public String getHtmlWrappedFileId(String fileName) throws WSClientException
  {
    final String method = "WSClient :: getHtmlWrappedFileId : ";
    WSClientLibrary.logDebug(method + " STARTS. ");
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(method + " Ends. ");
    // Same checks as getFileId, but the header is located through the HTML wrapper.
    return getHtmlWrappedFileHeaderObject(fileName).getFileId();
  }
  
  
  /**
   * This method contains the logic of getting the file header from a protected
   * file
   * 
   * @param filepath
   * @return {@link FileHeader}
   * @throws WSClientException
   */
  private FileHeader getFileHeaderObject(String filepath)
      throws WSClientException
  {
    String methodName = "WSClient :: getFileHeaderObject : ";
    WSClientLibrary.logDebug(methodName + " STARTS. ");

    RandomAccessFile file = null;
    try
    {
      // A blank path, a missing file and a directory all fail with the same code, -600019.
      if (WSClientUtil.isNullOrBlank(filepath))
      {
        WSClientLibrary.logInfo(methodName + " File name is empty ");
        throw new WSClientException(-600019);
      }
      File filetocheck = new File(filepath);
      if (!filetocheck.exists() || !filetocheck.isFile())
      {
        WSClientLibrary.logInfo(methodName+ " File does not exist ");
        throw new WSClientException(-600019);
      }
      WSClientLibrary.logDebug(methodName+ " Opening the file in exclusive mode. ");
      file = WSClientUtil.openRandomAccessFile(filetocheck, WSClientUtil.readWriteSyncMode);
      WSClientLibrary.logDebug(methodName + "Validating the file size");
      // A file shorter than FileHeader.getBufferSize() is rejected as UNPROTECTED_FILE before any
      // header is parsed.
      if (!WSClientUtil.hasLengthAtLeast(file, FileHeader.getBufferSize()))
      {
        WSClientLibrary.logInfo(methodName
            + " File Size is less than " + FileHeader.getBufferSize()
            + " hence not a protected file.");
        throw new WSClientException(WSExceptionConstants.UNPROTECTED_FILE);
      }
      WSClientLibrary.logDebug(methodName
          + " Reading File Header ");
      FileHeader fileheader = new FileHeader(); 
      // The caller gets only the parsed header. The open file is closed by the finally block.
      fileheader.readHeader(file);
      
      WSClientLibrary.logDebug(methodName
          + " Generating the XML ");
      return fileheader;
    }
    catch (IOException ioexception)
    {
      WSClientLibrary.logInfo(methodName + "IOException Occured"
          + ioexception.getMessage());
      // All other I/O failures map to -600046 with no message arguments.
      throw new WSClientException(-600046,
          new Object[]
          { }, ioexception);
    }
    finally
    {
      closeFile(file, false);
      file = null;
      WSClientLibrary.logDebug(methodName + " ENDS. ");
    }
  }

  /**
   * Reads the file header of an html wrapped file.
   * @param filepath
   * @return the file header
   * @throws WSClientException 
   */
  private FileHeader getHtmlWrappedFileHeaderObject(String filepath) throws WSClientException
  {
    String methodName = "WSClient :: getFileHeaderObject : ";

    WSClientLibrary.logDebug(methodName + " STARTS. ");

    RandomAccessFile file = null;

    try
    {
      if (WSClientUtil.isNullOrBlank(filepath))
      {
        WSClientLibrary.logInfo(methodName + " File name is empty ");
        throw new WSClientException(-600019);
      }
      File filetocheck = new File(filepath);
      if (!filetocheck.exists() || !filetocheck.isFile())
      {
        WSClientLibrary.logInfo(methodName + " File does not exist ");
        throw new WSClientException(-600019);
      }
      WSClientLibrary.logDebug(methodName
          + " Opening the file in exclusive mode. ");
      file = WSClientUtil.openRandomAccessFile(filetocheck, WSClientUtil.readWriteSyncMode);
      WSClientLibrary.logDebug(methodName + "Validating the file size");
      if (!WSClientUtil.hasLengthAtLeast(file, FileHeader.getBufferSize()))
      {
        WSClientLibrary.logInfo(methodName + " File Size is less than "
            + FileHeader.getBufferSize() + " hence not a protected file.");
        throw new WSClientException(
            WSExceptionConstants.UNPROTECTED_FILE);
      }
      WSClientLibrary.logDebug(methodName + " Reading File Header ");
      // Same checks and error codes as getFileHeaderObject. Only the parse differs, going through
      // htmlWrapper to find the header inside the HTML wrapping.
      FileHeader fileheader = htmlWrapper.readFileHeader(file);

      WSClientLibrary.logDebug(methodName + " Generating the XML ");
      return fileheader;
    } catch (IOException ioexception)
    {
      WSClientLibrary.logInfo(methodName + "IOException Occured"
          + ioexception.getMessage());
      throw new WSClientException(-600046,
          new Object[]
          {}, ioexception);
    } finally
    {
      closeFile(file, false);
      file = null;
      WSClientLibrary.logDebug(methodName + " ENDS. ");
    }
  }
  
  
  
  /**
   * private method to close the file if it is opened.
   * 
   * @param randomaccesfile
   * @param throwException
   * @throws WSClientException
   */
  private void closeFile(RandomAccessFile randomaccesfile,
      boolean throwException) throws WSClientException
  {
    String methodName = "WSClient :: closeFile ";
    WSClientLibrary.logDebug(methodName + "STARTS");
    try
    {
      // Null is ignored, so callers may pass a file that was never opened.
      if (null != randomaccesfile)
      {
        randomaccesfile.close();
      }
    }
    catch (IOException ioexception)
    {
      WSClientLibrary.logInfo("File Can not be closed. Exception is "
          + ioexception.getMessage());
      // A close failure is always logged, and thrown as -600045 only when throwException is true.
      // Every call in this class passes false, so a close error never aborts an operation.
      if (throwException)
      {
        throw new WSClientException(-600045,
            new Object[]
            { }, ioexception);
      }
    }
    WSClientLibrary.logDebug(methodName + "ENDS");
  }

  /**
   * private method to get the alphabet key that is used when deriving the
   * payload key.
   * 
   * @return {@link String}
   */
  private String getAlphabetKey()
  {
    // Checked once without the lock and again inside it, so concurrent first calls build the
    // string only once and later calls skip the lock.
    if (WSClientUtil.isNullOrBlank(alphabetKey))
    {
      synchronized (syncLock)
      {
        if (WSClientUtil.isNullOrBlank(alphabetKey))
        {
          // Appends 16 fixed letters in a fixed order. Changing any letter or the order changes
          // every key that decryptCipherKey derives from it.
          StringBuffer keyBuff = new StringBuffer();
          keyBuff.append("A");
          keyBuff.append("Q");
          keyBuff.append("R");
          keyBuff.append("Z");
          keyBuff.append("P");
          keyBuff.append("B");
          keyBuff.append("Y");
          keyBuff.append("S");
          keyBuff.append("O");
          keyBuff.append("X");
          keyBuff.append("C");
          keyBuff.append("T");
          keyBuff.append("W");
          keyBuff.append("V");
          keyBuff.append("U");
          keyBuff.append("D");
          alphabetKey = keyBuff.toString();
        }
      }
    }
    return alphabetKey;
  }

  /***
   * This method contains the logic for unprotecting the file. The boolean
   * selects whether the key is obtained through the crypto handler or from
   * the encrypted data of the response.
   * 
   * @param filepath
   * @param unprotectResponse
   * @param isCryptoHandler
   * @param requestKey
   * @param cryptoHandler
   * @return {@link UnprotectedFile}
   * @throws WSClientException
   */
  public UnprotectedFile unprotect(String filepath, String unprotectResponse, boolean isCryptoHandler,
      byte[] requestKey, CryptoHandler cryptoHandler) throws WSClientException
  {

    // prFile is the protected file, rewritten in place with the plain data. tempBackupFile is a
    // full copy that serves as the decryption input and as the source for restoring after a
    // failure.
    RandomAccessFile prFile = null;
    RandomAccessFile tempBackupFile = null;
    UnprotectFileResponse response = null;
    CipherAlgorithm cipher = null;
    String methodName = "WSClient :: Unprotect : ";
    File tempOriginalFile = null;
    WSClientLibrary.logDebug(methodName + " STARTS. ");
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(methodName + "Library is initialized.");
    try
    {
      if (WSClientUtil.isNullOrBlank(filepath))
      {
        WSClientLibrary.logInfo(methodName + " File is null. ");
        throw new WSClientException(-600019);
      }

      File filenametocheck = new File(filepath);
      // A missing path fails with INVALID_FILE carrying the path. Nothing has been opened yet.
      if (!filenametocheck.exists() || !filenametocheck.isFile())
      {
        WSClientLibrary.logInfo(methodName + " File does not exist. "
            + filepath);
        throw new WSClientException(WSExceptionConstants.INVALID_FILE,
            new Object[]
            { filepath });
      }
      WSClientLibrary
          .logDebug(methodName + " Opening the file in exclusive mode ");

      prFile = WSClientUtil.openRandomAccessFile(filenametocheck, WSClientUtil.readWriteSyncMode);
      WSClientLibrary.logDebug(methodName + "Validating the file size");
      // Rejects files too short to hold a header, before any parsing.
      if (!WSClientUtil.hasLengthAtLeast(prFile, FileHeader.getBufferSize()))
      {
        WSClientLibrary.logInfo(methodName + " File Size is less than "
            + FileHeader.getBufferSize() + " hence not a protected file.");
        throw new WSClientException(
            WSExceptionConstants.UNPROTECTED_FILE);
      }

      WSClientLibrary.logDebug(methodName + "Reading the File Header ");

      FileHeader fileHeader = new FileHeader();
      // The header and the metadata are read in this order from the open file. The metadata
      // supplies the original extension used for the rename near the end.
      fileHeader.readHeader(prFile);
      FileMetadata metadata = new FileMetadata();
      metadata.read(prFile);
      WSClientLibrary.logDebug(methodName + "Checking File Validity");
      // An invalid header fails with -600035 after both reads, before the response is looked at.
      if (!fileHeader.isValid())
      {
        WSClientLibrary.logInfo(methodName + "File is invalid");
        throw new WSClientException(-600035);
      }
      String fileExtension = metadata.getFileExtension();

      WSClientLibrary.logDebug(methodName + " Parsing the Unprotect response");
      // The flag is passed to the parser and to the key step below, so both expect the same form
      // of key material. A server error becomes RESPONSE_ERROR with the server's message and
      // return value.
      response = new UnprotectFileResponse(unprotectResponse, isCryptoHandler);

      if (response.getRequestStatus().hasError())
      {
        WSClientLibrary
            .logInfo(methodName + " Response contains error "
                + response.getRequestStatus().getErrorMessage());
        throw new WSClientException(
            WSExceptionConstants.RESPONSE_ERROR,
            new Object[]
            { response.getRequestStatus().getErrorMessage(), response.getRequestStatus().getReturnValue() });
      }
      byte[] dataKey = null;
      // With a CryptoHandler the key comes from the response's encrypted request data. Otherwise
      // it comes from the response's encrypted key, using the file id and server id from this
      // file's header.
      if (isCryptoHandler) {
        dataKey = decryptResponse(response.getEncryptionDetails().getResponseNode(), requestKey, cryptoHandler, response.getEncryptionDetails().getKeyLength());
      } else {
        dataKey = decryptCipherKey(response.getEncryptionDetails().getEncKey(), fileHeader.getFileId(), fileHeader.getServerId());
      }
      File originalFile = new File(filepath);
      String originalFilePath = originalFile.getAbsoluteFile().getParent();
      WSClientLibrary
          .logDebug(methodName
              + " Creating a temp file for backup of original file and opening in exclusive mode at"
              + originalFilePath);
      // The temp file sits in the protected file's own folder. It receives a full copy before
      // prFile is changed.
      tempOriginalFile = WSClientUtil.createTempFileIn(originalFilePath);
      try
      {
        tempBackupFile = WSClientUtil.openRandomAccessFile(tempOriginalFile,
            WSClientUtil.readWriteSyncMode);
        tempBackupFile.seek(0L);

        prFile.seek(0L);

        // Copies in 4 MB chunks. Both files are rewound afterwards so that the decrypt loop and
        // any restore start from byte zero.
        byte[] b1 = new byte[4194304];
        int count = 0;
        // read the data in buffer size and write it to the temp file
        while ((count = prFile.read(b1, 0, b1.length)) != -1)
        {
          tempBackupFile.write(b1, 0, count);
        }
        tempBackupFile.seek(0L);
        prFile.seek(0L);
        b1 = null;

      }
      catch (WSClientException wsClientException)
      {
        WSClientLibrary.logInfo(methodName
            + "Error Opening the temp file in Exclusive Mode"
            + wsClientException.getMessage());
        WSClientLibrary.logDebug(methodName
            + "Deleting the Temp Original File"
            + wsClientException.getMessage());
        closeFile(tempBackupFile, false);
        tempBackupFile = null;
        throw wsClientException;
      }

      // The backup's length bounds the decrypt loop, because prFile is truncated next and its own
      // length no longer describes the input.
      FileLength tempFileLength = new FileLength(tempBackupFile.length());
      String renameFileName;
      try
      {
        // we should read "bufferSize" bytes from input & generate "bufferSize" or
        // less as output as in case of last case where it is not aligned with
        // 16 bytes it can decrease output
        int bufferSize = 4194304;
        // Decryption starts at the header's data offset in the backup, so the template buffer and
        // the header are skipped.
        long offset = fileHeader.getDataOffset();
        int decryptLength = 0;
        byte[] outBuffer = new byte[bufferSize];
        byte[] inBuffer = new byte[bufferSize];

        // delete contents of original file & then use that file
        prFile.setLength(0L);
        // seek in temp file from data offset
        tempBackupFile.seek(fileHeader.getDataOffset());

        // From here on prFile is empty and is rebuilt from the backup, so any failure must reach
        // the restore handler below.
        EncryptionDetails cipherParams = response.getEncryptionDetails();
        cipher = CipherAlgorithm.create(cipherParams.getAlgo());
        int blockSize = cipherParams.getBlockLength();

        while (offset < tempFileLength.getValue())
        {
          tempBackupFile.seek(offset);
          int readLength = tempBackupFile.read(inBuffer, 0, inBuffer.length);
          decryptLength = readLength;
          // When computePadding reports a nonzero paddingLen, blockSize - paddingLen bytes are
          // left for the next pass. For blockSize 16 and paddingLen 12, a 100-byte read decrypts
          // 96 bytes, and the next read starts 96 bytes further on.
          int paddingLen = WSClientUtil.computePadding(readLength, blockSize);
          if(paddingLen != 0)
          {
            decryptLength = readLength - (blockSize - paddingLen);
          }
          if (decryptLength <= 0 && readLength > 0)
          {
            // A tail shorter than one block cannot be decrypted: the file was cut.
            throw new WSClientException(-600029);
          }
          if (readLength <= 0)
          {
            continue;
          }
          // Output is written at prFile's current position, which starts at zero after the
          // truncation. The plain data therefore begins at the start of the file, with no template
          // or header.
          cipher.decrypt(inBuffer, outBuffer, decryptLength, dataKey, cipherParams.getKeyLength(), cipherParams.getBlockLength());
          prFile.write(outBuffer, 0, decryptLength);

          // The offset moves by the bytes actually decrypted, not by the bytes read, so any
          // leftover partial block is read again.
          offset += decryptLength;
        }

        // here we get final size of copies bytes
        if (prFile.length() > 0)
        {
	        // This step runs only for non-empty output, which has a last block to inspect. With
	        // CVC set, the file size recorded in the header decides the final length.
	        FileLength outFileSize = new FileLength(-1);
	        if (fileHeader.isCvcSet())
	        {
	          WSClientLibrary.logDebug(methodName
	              + " CVC is true. Hence, Stripping file size to size in header");
	          outFileSize = fileHeader.getFileSize();
	        } else
	        {
	          WSClientLibrary
	              .logDebug(methodName
	                  + " CVC is false. Hence, Calculating padding and Stripping file based on padding.");
	          WSClientLibrary.logDebug(methodName + "Finding the actual file size without padding");
	          // Reads the last decrypted block, and unpaddedLength gives how many of its bytes are
	          // data. For 112 bytes of output, 16-byte blocks and 4 data bytes in the last block,
	          // the file is cut to 112 - (16 - 4) = 100.
	          prFile.seek(prFile.length() - cipherParams.getBlockLength());
	          byte[] padDataBuffer = new byte[cipherParams.getBlockLength()];
	          prFile.read(padDataBuffer);
	          int lastBlockDataLength = WSClientUtil.unpaddedLength(padDataBuffer, blockSize);
	          // setting file size to be cut off
	          outFileSize.setValue(prFile.length() - (blockSize - lastBlockDataLength));
	        }
	
	        WSClientLibrary
	            .logDebug(methodName
	                + " Stripping the file to original size without padding.");
	        prFile.setLength(outFileSize.getValue());
        } // if (prFile.length() > 0)

        WSClientLibrary
            .logDebug(methodName
                + "Closing the file stream of original and temporary files");

        // Defaults to the absolute path of the file decrypted in place, which is what an IRM-aware
        // response returns.
        renameFileName = originalFile.getAbsolutePath();
        
        WSClientLibrary
        .logDebug(methodName
            + "Checking IRM-AWARE Tag Value.");
        // Only responses that are not IRM-aware rename the output to carry the extension stored in
        // the metadata.
        if(!response.isIrmAware())
        {
        	WSClientLibrary
	        .logDebug(methodName
	            + "IRM-AWARE is false.");
        	WSClientLibrary
	        .logDebug(methodName
	            + "Output File Name :: "+ renameFileName);
	       
	        renameFileName = getOriginalFileName(originalFile.getAbsolutePath(),
	            fileExtension);
	
	        if (!renameFileName.equalsIgnoreCase(originalFile.getAbsolutePath()))
	        {
	          File renamedFile = new File(renameFileName);
	          // A name whose extension contains path segments could leave the folder. Such a name
	          // throws IOException, which the handler below turns into a restore and -600050.
	          if (!isInSameFolder(renamedFile, originalFile))
	          {
	            throw new IOException("Invalid file extension " + fileExtension);
	          }
	          // An existing file with the target name is deleted first, because Files.move without
	          // options fails when the target exists.
	          if(renamedFile.exists())
	          {
	        	  WSClientLibrary.logDebug(methodName + "Output File Exists. Deleting.");
	        	  try
		          {
	        		  renamedFile.delete();
		          } catch(Exception e)
		          {
		        	  WSClientLibrary.logDebug(methodName + " Exception occured while renaming the file.");
		        	  throw new WSClientException(-600120,
		                      new Object[]
		                      { renameFileName },e);
		          }

	          }
	          WSClientLibrary.logDebug(methodName + "Renaming Output File.");
	          // After the move, both streams are closed and their fields cleared, so the finally
	          // block sees null and skips them.
	          Files.move(originalFile.toPath(), renamedFile.toPath());
	          closeFile(tempBackupFile, false);
	          tempBackupFile = null;
	          closeFile(prFile, false);
	          prFile = null;
	          originalFile.delete();
	          originalFile = null;
	          WSClientLibrary.logDebug(methodName + " ENDS. ");
	        }
        }
      } catch (Exception unknownException)
      {
        // Every failure after the truncation lands here. prFile is emptied and refilled from the
        // backup, so the caller keeps the protected file as it was.
        WSClientLibrary.logInfo(methodName
            + " Error occurred while decrypting the original file "
            + unknownException.getMessage());
        try
        {
          WSClientLibrary.logDebug(methodName
              + " Restoring the original file.");
          prFile.setLength(0L);
          prFile.seek(0L);
          tempBackupFile.seek(0L);
          byte[] b1 = new byte[4194304];
          int count = 0;
          // copy the backup in the temp file back into the original file
          while ((count = tempBackupFile.read(b1, 0, b1.length)) != -1)
          {
            prFile.write(b1, 0, count);
          }
          WSClientLibrary
              .logDebug(methodName
                  + "Closing the file stream of original and temporary files");
          closeFile(prFile, false);
          closeFile(tempBackupFile, false);
          prFile = null;
          tempBackupFile = null;
        }
        catch (Exception ex)
        {
          // If the restore also fails, tempOriginalFile is cleared so the finally block keeps the
          // backup, and -600049 reports both the first error and the backup's path.
          WSClientLibrary.logDebug(methodName + " Exception occured while restoring the file.");
          // The backup is kept: the message points the user at it.
          File backup = tempOriginalFile;
          tempOriginalFile = null;
          throw new WSClientException(
              -600049,
              new Object[]
              { unknownException.getMessage(), backup.getAbsolutePath() },ex);
        }

        // After a successful restore, a library error is rethrown unchanged, and any other error
        // becomes -600050 with its message.
        if (unknownException instanceof WSClientException) {
          throw (WSClientException)unknownException;
        }
        throw new WSClientException(
            -600050,
            new Object[]
            { unknownException.getMessage() });
      }

      // The path is absolute: either the in-place path or the renamed one.
      return new UnprotectedFile(renameFileName);
    }
    catch (Exception exception)
    {
      // WSClientExceptions pass through unchanged. Anything else, such as an IOException before
      // decryption, becomes -600050 with the cause attached.
      if (exception instanceof WSClientException) {
        throw (WSClientException)exception;
      }
      WSClientLibrary.logInfo(methodName + "Exception Occurred"
          + exception.getMessage());
      throw new WSClientException(-600050,
          new Object[]
          { }, exception);
    }
    finally
    {
      WSClientLibrary.logDebug(methodName + "Closing the file stream");
      closeFile(prFile, false);
      closeFile(tempBackupFile, false);
      
      response = null;
      cipher = null;
      try
      {
        // Deletes the backup unless a failed restore cleared the reference. A failed delete is
        // only logged, and errors here are swallowed.
        if (tempOriginalFile != null)
        {
          WSClientLibrary.logInfo(methodName+ "Deleting the original File");
          tempOriginalFile.delete();
          if (tempOriginalFile.exists())
          {
            WSClientLibrary
                .logDebug(methodName + " Can not delete the temporary original file."
                    + tempOriginalFile.getAbsolutePath());
          }
        }
      }
      catch (Exception tempException)
      {

      }
    }// finally

  }

  /**
   * Builds the name of the unprotected file from the protected file path and
   * the extension stored in the file metadata.
   * 
   * @param filepath
   * @param fileExtension
   * @return the output file name
   * @throws WSClientException 
   */
  private String getOriginalFileName(String filepath, String fileExtension) throws WSClientException
  {
    String methodName = "WSClient :: GetOriginalFileName : ";
    WSClientLibrary.logDebug(methodName + " STARTS. ");
    String newFileName = "";
    // The .obdetor suffix is dropped regardless of case. The metadata extension is then appended
    // unless the last dot-separated part already equals it, again ignoring case.
    if (filepath.toLowerCase().endsWith(".obdetor"))
    {
      WSClientLibrary.logDebug(methodName + " File contains .obdetor extension.");
      filepath = filepath.substring(0, filepath.length() - ".obdetor".length());
    }
    if (fileExtension==null || fileExtension.trim().equals(""))
    {
      WSClientLibrary.logDebug(methodName + " File Extension from File Metadata is empty");
      newFileName = filepath;
    } else
    {
      WSClientLibrary.logDebug(methodName + " File Extension from File Metadata is not empty. File Extn :: " + fileExtension);
      // Splits the whole path, so a path with no dot yields itself as the last part.
      // "/d/report.obdetor" with "pdf" gives "/d/report.pdf", "/d/report.pdf.obdetor" gives
      // "/d/report.pdf", and an empty extension leaves "/d/report".
      String[] splitString = filepath.split("\\.");

      if (fileExtension.equalsIgnoreCase(splitString[splitString.length - 1]))
      {
        WSClientLibrary.logDebug(methodName + " File extension from file and file extension from file metadata is same.");
        newFileName = filepath;
      } else
      {
        WSClientLibrary.logDebug(methodName + " File extension from file and file extension from file metadata is not same.");
        WSClientLibrary.logDebug(methodName + " Appending the file extension received from file metadata.");
        newFileName = filepath + "." + fileExtension;
      }
    }
    WSClientLibrary.logDebug(methodName + " ENDS. ");
    // The trimmed result can differ from the input path even when nothing was appended. Unprotect
    // compares it with the original path, ignoring case, to decide whether to rename.
    return (newFileName.trim());
  }

  /**
   * This method returns details of the file to cookie in {@link String} format.
   * 
   * @param fileName
   * @param displayName
   * @return file details
   * @throws WSClientException
   */
  public String getFileDetailsXML(String fileName, String displayName)throws WSClientException
  {
    String methodName = "WSClient :: getFileDetailsXML : ";
    WSClientLibrary.logDebug(methodName + " STARTS. ");
    this.ensureInitialized(true);
    // Both names must be non-blank, otherwise -600019 is thrown.
    if (WSClientUtil.isNullOrBlank(fileName))
    {
      WSClientLibrary.logInfo("File is null or empty");
      throw new WSClientException(-600019);
    }
    if (WSClientUtil.isNullOrBlank(displayName))
    {
      WSClientLibrary.logInfo("Display File is null or empty");
      throw new WSClientException(-600019);
    }
    WSClientLibrary.logDebug(methodName + " Checking whether the file exist or not ");
    File origFile = new File(fileName);
    // Only fileName must be an existing regular file, otherwise -600033. displayName goes into the
    // XML as given and need not exist.
    if (!origFile.exists() || !origFile.isFile())
    {
      WSClientLibrary.logInfo(methodName + " File does not exist ");
      throw new WSClientException(-600033,
          new Object[]
          { fileName });
    }
    
    return buildFileDetailsXml(origFile, origFile.getName(), displayName);
  }
  
  /**
   * This method returns details of the file to cookie in {@link String} format.
   * @param unprotectedFile
   * @return file details
   * @throws WSClientException
   */
  public String getFileDetailsXML(String unprotectedFile) throws WSClientException
  {
    // Uses the path as its own display name, so the XML's folder path is the file's parent folder,
    // or the path itself when it has no folder part.
    return getFileDetailsXML(unprotectedFile, unprotectedFile);
  }
  /**
   * Returns the version of Web Service Client
   * @return String Version
   */
  public static String getVersion()
  {
    return "3.0.0.0";
  }
  
  /**
   * This method accepts the protect response and protects the file
   * 
   * @param filePath
   * @param protectResponse
   * @param displayName
   * @throws WSClientException
   */
  public void protect(String filePath, String protectResponse, String displayName) throws WSClientException
  {
    // Same work as protectAndGetFileName without a CryptoHandler. The file id is discarded.
    protectAndGetFileName(filePath, protectResponse, displayName, false, null, null);
  }
  
  /**
   * This method returns an instance of SMail for the input properties. It also writes the .smail file
   * to the output folder. 
   * @param smailInput {@link IMailInput}
   * @param outputFolder The folder to which .smail file is written.
   * @return SMailResult containing SMail object and other related information.
   * @throws WSClientException
   */
  public SMailResult createSMail (IMailInput smailInput, String outputFolder)throws WSClientException
  {
    String methodName = "WSClient :: createSMail  ::";
    WSClientLibrary.logInfo(methodName + " STARTS ");
    SMailResult smailResult = new SMailResult();
    SMail smail = null;
    smail = SMailFactory.create(smailInput);
    String mailSubject = smailInput.getSubject();
    
    // The subject is cut to 30 characters before unsupported file name characters are removed, so
    // the name part can end up shorter than 30.
    if (mailSubject.length() > 30)
    {
      mailSubject = mailSubject.substring(0, 30);
    }
 
    mailSubject = FSHelperUtil.removeUnsupportedFileNameCharacters(mailSubject); 

    OutputStream fsStream = null;
    // Two subjects that match after cutting and cleanup map to the same file name, and the later
    // call overwrites the earlier file.
    String smailFileName = "Email_" + mailSubject +"." +  "smail";
    String emailFilePath = outputFolder + File.separator + smailFileName;
    // write to stream
    File emailFile = new File(emailFilePath);

    try
    {
      if(!emailFile.exists())
      {
        
        // mkdir creates only the last missing folder level, and its result is ignored. A deeper
        // missing path surfaces as an IOException from createNewFile, mapped to -600046.
        emailFile.getParentFile().mkdir();

        emailFile.createNewFile();
        
      }
      
      // FileOutputStream truncates an existing file, so any earlier file with this name is
      // replaced.
      fsStream = new FileOutputStream(emailFile);
     
      smail.writeToStream("-1", fsStream);
      
    }
    catch (IOException e)
    {
      WSClientLibrary.logError(methodName, e);
      // The cause is logged but not attached. IOException maps to -600046 and SMailException to
      // -600126.
      throw new WSClientException(-600046);
      
    }
    catch (SMailException e)
    {
      WSClientLibrary.logError(methodName, e);
      throw new WSClientException(-600126);
      
    }
    finally
    {
      // Flushes and closes even after a failed write. Errors at this stage are ignored.
      if( fsStream != null)
      {
        try
        {
          fsStream.flush();
          fsStream.close();
        }
        catch(IOException e)
        {
          // do nothing
        }
      }
    }
    
    // The result is filled only after a successful write, with the truncated and cleaned subject.
    smailResult.setFilePath(emailFilePath);
    smailResult.setMail(smail);
    smailResult.setSubject(mailSubject);
    smailResult.setFileName(smailFileName);
    
    WSClientLibrary.logInfo(methodName + " ENDS ");
    
    return smailResult;
  }

  /**
   * This method accepts the protect response, protects the file and returns
   * the file id
   * 
   * @param filePath
   * @param protectResponse
   * @param displayName
   * @throws WSClientException
   */
  public String protectAndGetFileName(String filePath, String protectResponse, String displayName) throws WSClientException
  {
    // Returns the server's file id, not a path, despite the method name. No CryptoHandler is used.
    return this.protectAndGetFileName(filePath, protectResponse, displayName, false, null, null);
  }  
  public String protectAndGetFileName(String filePath, String protectResponse, String displayName, boolean isCryptoHandler, 
      byte[] requestKey, CryptoHandler cryptoHandler) throws WSClientException
  {
    // Delegates all work. Only the file id is kept from the result.
    ProtectedFile protectedFile = protectAndGetProtectedFile(filePath, protectResponse,
        displayName, isCryptoHandler, requestKey, cryptoHandler);
    return protectedFile.getFileId();
  }
  
  /**
   * This method contains the logic of protecting the file.
   * 
   * @param filePath
   * @param protectFileResponse
   * @param displayName
   * @param isCryptoHandler
   * @param requestKey
   * @param cryptoHandler
   * @throws WSClientException
   */
  public ProtectedFile protectAndGetProtectedFile(String filePath, String protectFileResponse, String displayName, 
      boolean isCryptoHandler, byte[] requestKey, CryptoHandler cryptoHandler) throws WSClientException
  {
    // origFile is rewritten in place, and tempBackupFile is a full copy used as the encryption
    // input and for restoring after a failure.
    RandomAccessFile origFile = null;
    RandomAccessFile tempBackupFile = null;
    ProtectFileResponse protectResponse = null;
    FileLength originalFileLength = null;
    FileExt fileExtInfo = null;
    CipherAlgorithm cipher = null;
    File tempOriginalFile = null; // temporary backup of the original file

    String methodName = "WSClient :: Protect : ";
    WSClientLibrary.logDebug(methodName + " STARTS. ");
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(methodName + "Library is initialized.");

    WSClientLibrary.logDebug(methodName + " Checking whether the file exist or not.");
    if (WSClientUtil.isNullOrBlank(filePath))
    {
      WSClientLibrary.logInfo(methodName + " Original file is missing ");
      throw new WSClientException(-600019);
    }
    File origFileTocheck = new File(filePath);
    // A missing path or a directory fails with INVALID_FILE carrying the path.
    if (!origFileTocheck.exists() || !origFileTocheck.isFile())
    {
      WSClientLibrary.logInfo(methodName + " File to be protected does not exist " + filePath);
      throw new WSClientException(WSExceptionConstants.INVALID_FILE,
          new Object[]
          { filePath });
    }

    WSClientLibrary.logDebug(methodName + " Validating the file size.");
    if (origFileTocheck.length() > 9.223372036854776E18)
    {
      WSClientLibrary.logInfo(methodName + " File size exceeds the maximum limit of " + "8192 PB" + " " + origFileTocheck);
      throw new WSClientException(-600110);
    }

    WSClientLibrary.logDebug(methodName + "Validating the ProtectFile response");
    // The response is parsed and checked before the file is opened, so a server error leaves the
    // file untouched.
    protectResponse = new ProtectFileResponse(protectFileResponse, isCryptoHandler);

    if (protectResponse.getRequestStatus().hasError())
    {
      WSClientLibrary.logInfo(methodName + "Policy Server has returned the error for protecting the file.");
      throw new WSClientException(WSExceptionConstants.RESPONSE_ERROR,
          new Object[]
          { protectResponse.getRequestStatus().getErrorMessage(), protectResponse.getRequestStatus().getReturnValue() });
    }

    WSClientLibrary.logDebug(methodName + "Parsing the Original File Info");

    try
    {
      String fileExtension = WSClientUtil.getFileExtension(origFileTocheck.getName());

      WSClientLibrary.logDebug(methodName + " Opening the original file in exclusive mode ");

      origFile = WSClientUtil.openRandomAccessFile(origFileTocheck, WSClientUtil.readWriteSyncMode);

      WSClientLibrary.logDebug(methodName + "Validating whether the file is already protected or not ");

      // A file that already carries protection metadata fails with PROTECTED_FILE before anything
      // is written.
      if (FileMetadata.isFileProtected(origFile))
      {
        WSClientLibrary.logInfo(methodName + " File is already protected.");
        throw new WSClientException(WSExceptionConstants.PROTECTED_FILE);
      }
      WSClientLibrary.logDebug(methodName + "Fetching the Buffer File for " + fileExtension);

      fileExtInfo = resourceManager.getFileExt(fileExtension);

      // The protection mode of the response must match what the extension table allows for this
      // extension. A mismatch fails with -600133 naming the path.
      if (protectResponse.isAdvancedProtection() != fileExtInfo.isAdvancedProtectionSupportedExtension())
      {
        throw new WSClientException(-600133, new String[]{filePath});
      }
      
      // The template bytes for this extension are written at the very start of the protected file.
      byte[] bufferFile = fileExtInfo.getFileBuffer(resourceManager.getTemplatePath());

      originalFileLength = new FileLength(origFile.length());

      // return the file pointer to the beginning
      origFile.seek(0L);

      EncryptionDetails cipherParams = protectResponse.getEncryptionDetails();
      byte[] dataKey = null;
      // Without a CryptoHandler, the key is derived from the response's file id and ps id.
      // Unprotect later passes the file id and server id it reads from the header.
      if (isCryptoHandler) {
        dataKey = decryptResponse(cipherParams.getResponseNode(), requestKey, cryptoHandler, cipherParams.getKeyLength());
      } else {
        dataKey = decryptCipherKey(cipherParams.getEncKey(), protectResponse.getFileId(), protectResponse.getPsId());
      }


      // create a temp file next to the original file for its backup
      File originalFile = new File(filePath);

      String originalFilePath = originalFile.getAbsoluteFile().getParent();

      
      WSClientLibrary.logDebug(methodName + " Creating a temp file for backup of original file and opening in exclusive mode at" + originalFilePath);

      // The backup is created in the same folder as the original.
      tempOriginalFile = WSClientUtil.createTempFileIn(originalFilePath);

      try
      {
        tempBackupFile = WSClientUtil.openRandomAccessFile(tempOriginalFile, WSClientUtil.readWriteSyncMode);

        tempBackupFile.seek(0L);

        byte[] b1 = new byte[4194304];

        int count = 0;

        // Reads from position zero until end of file, copying the whole original before it is
        // truncated.
        while ((count = origFile.read(b1)) != -1)
        {
          tempBackupFile.write(b1, 0, count);
        }
        tempBackupFile.seek(0L);

        b1 = null;

      }
      catch (WSClientException wsClientException)
      {

        WSClientLibrary.logInfo(methodName + "Error Opening the temp file in Exclusive Mode" + wsClientException.getMessage());

        WSClientLibrary.logDebug(methodName + "Deleting the Temp Original File" + wsClientException.getMessage());

        closeFile(tempBackupFile, false);
        tempBackupFile = null;
        // Unlike in unprotect, the temp file is deleted here at once. The original is still
        // intact.
        tempOriginalFile.delete();

        throw wsClientException;

      }

      try
      {
        FileMetadata fileMetadata = new FileMetadata();
        // The metadata records the template size and, when the name has one, the original
        // extension. Unprotect later uses that extension to rename its output.
        fileMetadata.setBufferFileSize(fileExtInfo.getActualSize());
        if (fileExtension != null && !fileExtension.equals(""))
        {
          WSClientLibrary.logDebug(methodName + "Writing file extension to file metadata");
          fileMetadata.setFileExtension(fileExtension);
        }

        WSClientLibrary.logDebug(methodName + "Clearing the contents of the original file.");
        // From here on the original content exists only in the backup, so every failure below goes
        // to the restore handler.
        origFile.setLength(0);
        // return the file pointer to begin of file

        origFile.seek(0L);
        WSClientLibrary.logDebug(methodName + "Writing the File buffer.");

        // Writes in order: the template buffer, then the header with the metadata, then the
        // encrypted data. Each write starts where the previous one left the file pointer.
        origFile.write(bufferFile);

        WSClientLibrary.logDebug(methodName + " Writing the File Header.");
        FileHeader.writeHeader(origFile, fileMetadata, protectResponse.getHeader());

        cipher = CipherAlgorithm.create(cipherParams.getAlgo());
        // The 4 MB buffer size is increased by computePadding for the block length before both
        // buffers are allocated.
        int bufferSize = 0x400000;
        bufferSize = bufferSize
            + WSClientUtil.computePadding(bufferSize, cipherParams.getBlockLength());
        byte[] inBuffer = new byte[bufferSize];
        byte[] outBuffer = new byte[bufferSize];

        long count = 0L;
        int padSize = 0;
        while (count < originalFileLength.getValue())
        {

          tempBackupFile.seek(count);

          int inSize = tempBackupFile.read(inBuffer, 0, (inBuffer.length));
          int additionalLength;


          // The chunk that reaches the original length grows by the additionalLength that
          // computePaddingTail returns. Earlier chunks are cut back to whole blocks, as in
          // unprotect.
          if (inSize + count >= originalFileLength.getValue()) {
            additionalLength = WSClientUtil.computePaddingTail(inBuffer, inSize, cipherParams.getBlockLength(), false);
            inSize = inSize + additionalLength;
          } else {
            padSize = WSClientUtil.computePadding(inSize, cipherParams.getBlockLength());
            if(padSize != 0)
            {
              inSize = inSize - (cipherParams.getBlockLength() - padSize);
            }
          }
          if (inSize <= 0)
          {
            continue;
          }
          
          // count grows by the encrypted length, which for the last chunk includes the added bytes
          // and so passes the original length, ending the loop. A 100-byte file that gains 12
          // bytes encrypts 112 bytes, and count becomes 112.
          count = count + inSize;
          cipher.encrypt(inBuffer, outBuffer, inSize, dataKey, cipherParams.getKeyLength(), cipherParams.getBlockLength());
          origFile.write(outBuffer, 0, inSize);


        }

      }
      catch (Exception unknownException)
      {
        // The original is rebuilt from the backup: it is truncated and then refilled from byte
        // zero.
        WSClientLibrary.logInfo(methodName + " Error occured while writing data into the original file " + unknownException.getMessage());
        try
        {

          WSClientLibrary.logDebug(methodName + " Restoring the original file.");
          origFile.setLength(0);
          origFile.seek(0L);
          tempBackupFile.seek(0L);
          byte[] b1 = new byte[4194304];
          int count = -1;

          // copy the backup in the temp file back into the original file
          while ((count = tempBackupFile.read(b1)) != -1)
          {
            origFile.write(b1, 0, count);
          }
        }
        catch (Exception ex)
        {
          // If the restore also fails, the backup is kept by clearing tempOriginalFile, and
          // -600049 gives its path alongside the first error.
          WSClientLibrary.logDebug(methodName + " Exception occured while restoring the file.");
          // The backup is kept: the message points the user at it.
          File backup = tempOriginalFile;
          tempOriginalFile = null;
          throw new WSClientException(-600049, new Object[]
              { unknownException.getMessage(), backup.getAbsolutePath() }, ex);
        }

        // After a successful restore, a library error is rethrown unchanged, and any other error
        // becomes -600050 with its message.
        if (unknownException instanceof WSClientException)
          throw (WSClientException) unknownException;
        else
          throw new WSClientException(-600050, new Object[]
            { unknownException.getMessage() });
      }

      // The original path now holds the protected file. The file id comes from the response.
      return new ProtectedFile(protectResponse.getFileId(), filePath);
    }
    catch (IOException e)
    {
      WSClientLibrary.logInfo(methodName + "IOException Occured"
          + e.getMessage());
      // An IOException raised outside the inner handlers, for example while opening the file or
      // copying the backup, becomes -600046.
      throw new WSClientException(-600046
          , new Object[]
          { }, e);
    }
    finally
    {
      closeFile(tempBackupFile, false);
      tempBackupFile = null;
      closeFile(origFile, false);
      origFile = null;

      WSClientLibrary.logDebug(methodName + " Deleting the Temp Original File.");

      // The backup is deleted unless a failed restore cleared the reference. A failed delete is
      // only logged.
      if (tempOriginalFile != null && !tempOriginalFile.delete())
      {
        WSClientLibrary.logDebug(methodName + " Unable to delete the temporary copy of orignial file." + tempOriginalFile.getAbsolutePath());
      }
      tempOriginalFile = null;
      protectResponse = null;
      cipher = null;
      WSClientLibrary.logDebug(methodName + "ENDS.");
    }
  }

  /**
   * This method checks whether the file is protected or not.
   * 
   * @param filePath
   * @return boolean
   * @throws WSClientException
   */
  public boolean isProtectedFile(String filePath) throws WSClientException
  {
    String methodName = "WSClient :: isProtectedFile : ";
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(methodName + "Library is initialized.");
    File origFile = null;
    RandomAccessFile randomFile = null;

    WSClientLibrary.logDebug(methodName + " Checking whether the file path is empty or not.");
    if (WSClientUtil.isNullOrBlank(filePath))
    {
      WSClientLibrary.logInfo(methodName + " File is missing ");
      throw new WSClientException(-600019);
    }
    origFile = new File(filePath);
    if (!origFile.exists() || !origFile.isFile())
    {
      WSClientLibrary.logInfo(methodName + " File to be protected does not exist " + origFile);
      throw new WSClientException(WSExceptionConstants.INVALID_FILE,
          new Object[]
          { origFile });
    }
    try
    {
      randomFile = WSClientUtil.openRandomAccessFile(origFile, WSClientUtil.readWriteSyncMode);
      // Decided by FileMetadata from the file's content, not its name. The file is opened and
      // closed just for this check.
      return FileMetadata.isFileProtected(randomFile);
    }
    finally
    {
      closeFile(randomFile, false);
      randomFile = null;
      origFile = null;
    }
  }

  /**
   * This method checks whether the contents are protected or not. It passes
   * the byte input array to isProtectedContent method of FileMetadata.
   * 
   * @param byteBuffer
   * @return boolean
   * @throws WSClientException
   */
  public boolean isProtectedFile(byte[] byteBuffer) throws WSClientException
  {
    String methodName = "WSClient :: isProtectedFile : ";
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(methodName + "Library is initialized.");
    
    // Unlike the path overload, no file is opened, and the content is judged by
    // FileMetadata.isFileProtectedBytes.
    return FileMetadata.isFileProtectedBytes(byteBuffer);
  }

  /**
   * This method determines if the file extension supports Advanced protection mode.
   * @param filePath path of the file
   * @return true if advanced protection is possible on files with the given
   * file extension.
   * @throws WSClientException
   */
  public boolean isAdvancedProtectionSupportedFile(String filePath) throws WSClientException
  {
    String methodName = "WSClient :: isAdvancedProtectionSupportedFile : ";
    WSClientLibrary.logDebug(methodName + "STARTS");
    // Short-circuits, so the extension entry is looked up only after isSupportedFile has found it.
    boolean status = this.isSupportedFile(filePath)
        && resourceManager.getFileExt(WSClientUtil.getFileExtension(new File(filePath).getName())).isAdvancedProtectionSupportedExtension();
    WSClientLibrary.logDebug(methodName + "ENDS");
    return status;
  }

  /**
   * This method determines if the file extension is supported.
   * @param filePath path of the file
   * @return true if the file is supported for protect/unprotect. 
   */
  public boolean isSupportedFile(String filePath) throws WSClientException
  {
    String methodName = "WSClient :: isSupportedFile : ";
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(methodName + "Library is initialized.");

    File origFile = null;
    WSClientLibrary.logDebug(methodName + " Checking whether the file path is empty or not.");
    if (WSClientUtil.isNullOrBlank(filePath))
    {
      WSClientLibrary.logInfo(methodName + " File is missing ");
      throw new WSClientException(-600019);
    }
      
    origFile = new File(filePath);
    String fileExtension = WSClientUtil.getFileExtension(origFile.getName());
    // A name without an extension is unsupported. Otherwise the file counts as supported exactly
    // when the extension table has an entry, and the file itself need not exist.
    if (WSClientUtil.isNullOrBlank(fileExtension))
    {
      return false;
    }
    FileExt fileExtInfo = resourceManager.getFileExt(fileExtension);
    return fileExtInfo != null;
  }

  /**
   * This method determines if the file extension supports Basic protection mode.
   * @param filePath path of the file
   * @return true if basic protection is possible on files with the given
   * file extension.
   * @throws WSClientException
   */
  public boolean isBasicProtectionSupportedFile(String filePath) throws WSClientException
  {
    String methodName = "WSClient :: IsBasicProtectionSupportedFile : ";
    WSClientLibrary.logDebug(methodName + " STARTS");
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(methodName + "Library is initialized.");

    File origFile = null;
    WSClientLibrary.logDebug(methodName + " Checking whether the file path is empty or not.");
    if (WSClientUtil.isNullOrBlank(filePath))
    {
      WSClientLibrary.logInfo(methodName + " File is missing ");
      throw new WSClientException(-600019);
    }
    origFile = new File(filePath);
    String fileExtension = WSClientUtil.getFileExtension(origFile.getName());
    // Unlike isSupportedFile, a name without an extension returns true here.
    if (WSClientUtil.isNullOrBlank(fileExtension))
    {
      WSClientLibrary.logDebug(methodName + " ENDS");
      return true;
    }

    WSClientLibrary.logDebug(methodName + " ENDS");
    
    return resourceManager.getFileExt(fileExtension).isBasicProtectionSupportedExtension();
    
  }
  
  public String wrap(WrapperInputDetails inputDetails)throws WSClientException
  {
    String methodName = "WSClient :: wrap : ";
    WSClientLibrary.logDebug(methodName + " STARTS");
    this.ensureInitialized(true);

    if (inputDetails == null)
    {
      WSClientLibrary.logInfo(methodName + " Wrapper object not present. ");
      // A null input fails with error code 1 before any path checks.
      throw new WSClientException(1);
    }
   
    if(WSClientUtil.isNullOrBlank(inputDetails.getProtectedFilePath()))
    {
      WSClientLibrary.logInfo(methodName + " File is null. ");
      throw new WSClientException(-600019);
    }
    File protectedFile = new File(inputDetails.getProtectedFilePath());
    if (!protectedFile.exists() || !protectedFile.isFile())
    {
      WSClientLibrary.logInfo(methodName + " File does not exist. "     + inputDetails.getProtectedFilePath());
      throw new WSClientException(WSExceptionConstants.INVALID_FILE,
          new Object[]
          { inputDetails.getProtectedFilePath()});
    }
    
    String fileExtension = WSClientUtil.getFileExtension(protectedFile.getName());
    FileExt fileExtInfo = resourceManager.getFileExt(fileExtension);
    
    // The protected file's extension must have an entry that allows HTML wrapping, otherwise
    // EXT_NOT_SUPPORTED names the extension.
    if ((fileExtInfo == null) || (!fileExtInfo.isHtmlWrapSupported()))
    {
      WSClientLibrary.logInfo(methodName + " Extension is not supported " + fileExtension);
      throw new WSClientException(WSExceptionConstants.EXT_NOT_SUPPORTED, new Object[]
             { fileExtension });
    }
    
    RandomAccessFile protectedFileRaf = null;
    RandomAccessFile htmlFileRaf = null;
    try
    {
      WSClientLibrary.logDebug(methodName
          + " Opening the file in exclusive mode ");

      protectedFileRaf = WSClientUtil.openRandomAccessFile(protectedFile, WSClientUtil.readWriteSyncMode);
      
      WSClientLibrary.logDebug(methodName + "Validating the file size");
      
      // Rejects files too short to hold a header before reading anything.
      if (!WSClientUtil.hasLengthAtLeast(protectedFileRaf, FileHeader.getBufferSize()))
      {
        WSClientLibrary.logInfo(methodName + " File Size is less than " + FileHeader.getBufferSize() + " hence not a protected file.");
        throw new WSClientException(WSExceptionConstants.UNPROTECTED_FILE);
      }
      
      FileHeader fileHeader = new FileHeader();
      
      fileHeader.readHeader(protectedFileRaf);
      
      // Copies the metadata and the header, starting at the metadata offset, as one block of
      // getMetadataSize() + getHeaderSize() bytes. The file is rewound before it is passed to the
      // wrapper.
      int metadataOffset = fileHeader.getMetadata().getStartOffset();
      byte[] headerBytes = new byte[FileMetadata.getMetadataSize() + FileHeader.getHeaderSize()];
      protectedFileRaf.seek(metadataOffset);
      WSClientUtil.readFully(protectedFileRaf, headerBytes);
      protectedFileRaf.seek(0L);
      
      // The HTML file is placed next to the protected file, so "/d/report.pdf" gives
      // "/d/report.pdf.html". An existing file with that name is truncated.
      String htmlFileName = inputDetails.getProtectedFilePath() + "." + "html";
      File htmlFile = new File(htmlFileName);
      
      htmlFileRaf = WSClientUtil.openRandomAccessFile(htmlFile, WSClientUtil.readWriteSyncMode);
      htmlFileRaf.setLength(0);
      htmlFileRaf.seek(0L);
      
      boolean createError = false;
      // A WSClientException from wrapFile deletes the partly written HTML file before it
      // propagates.
      try
      {
        htmlWrapper.wrapFile(protectedFileRaf, headerBytes, htmlFileRaf, inputDetails);
      } catch(WSClientException e)
      {
        createError = true;
        throw e;
      } finally
      {
        if(createError)
          deleteFile(htmlFile);
      }
      
      WSClientLibrary.logDebug(methodName + " ENDS");
      
      return htmlFileName;
      
    }
    catch (IOException ioexception)
    {
      WSClientLibrary.logInfo(methodName + "IOException Occured"
          + ioexception.getMessage());
      throw new WSClientException(-600046,
          new Object[]
          { }, ioexception);
    }
    finally
    {
      closeFile(protectedFileRaf, false);
      closeFile(htmlFileRaf, false);
    }
    
  }
  
  public UnwrapOutputDetails unwrap(String fileName) throws WSClientException
  {
    String methodName = "WSClient :: unwrap : ";
    WSClientLibrary.logDebug(methodName + " STARTS. ");
    this.ensureInitialized(true);
    
    if (WSClientUtil.isNullOrBlank(fileName))
    {
      WSClientLibrary.logInfo(methodName + " File is null. ");
      throw new WSClientException(-600019);
    }
    File htmlFile = new File(fileName);
    if (!htmlFile.exists() || !htmlFile.isFile())
    {
      WSClientLibrary.logInfo(methodName + " File does not exist. " + fileName);
      throw new WSClientException(WSExceptionConstants.INVALID_FILE, new Object[]
      { fileName });
    }
    
    String fileExtension = WSClientUtil.getFileExtension(fileName);
    // Only an .html extension, in any case, is accepted, otherwise -600104. This also guarantees
    // the dot at which the output name is cut below.
    if(WSClientUtil.isNullOrBlank(fileExtension) || !fileExtension.equalsIgnoreCase("html"))
    {
      WSClientLibrary.logInfo(methodName + " File '" + htmlFile.getName() + "' is not a html file.");
      throw new WSClientException(-600104, new Object[]
      { fileExtension });
    }
    
    RandomAccessFile htmlFileRaf = null;
    RandomAccessFile tempFileRaf = null;
    RandomAccessFile outputFileRaf = null;    
    File tempFile = null;
    File originalFile = null;
    
    try
    {
		// The custom metadata is read first, through a separate read-only open, and is returned
		// together with the output path.
		String customMetadata = getHtmlCustomMetadata(fileName);
    
		// The temp file sits in the HTML file's folder, so the rename below stays within one
		// folder.
		tempFile = WSClientUtil.createTempFileIn(htmlFile.getParent());
		htmlFileRaf = WSClientUtil.openRandomAccessFile(htmlFile, "r");
		htmlFileRaf.seek(0L);
		
		String outputFileName = fileName.substring(0, fileName.lastIndexOf("."));
		tempFileRaf = WSClientUtil.openRandomAccessFile(tempFile, WSClientUtil.readWriteSyncMode);
		tempFileRaf.setLength(0);
		tempFileRaf.seek(0L);
		
		// unwrapFile writes the unwrapped bytes into the temp file and returns a file name, of
		// which only the extension is used.
		String unwrapFileName = htmlWrapper.unwrapFile(htmlFileRaf, tempFileRaf);
		
		fileExtension = WSClientUtil.getFileExtension(unwrapFileName);
		// For "/d/report.pdf.html" and a returned "report.pdf", the output stays "/d/report.pdf".
		// For "/d/report.html", it becomes "/d/report.pdf".
		if (!outputFileName.toLowerCase().endsWith(fileExtension.toLowerCase()))
		  outputFileName = outputFileName + "." + fileExtension;		
		
		File outputFile = new File(outputFileName);
		// An output name outside the HTML file's folder throws IOException, which leads to -600046
		// and cleanup.
		if (!isInSameFolder(outputFile, htmlFile))
		{
		  throw new IOException("Invalid file extension " + fileExtension);
		}
		originalFile = outputFile;
		// The temp file is closed and its field cleared before renameTo moves the file by name.
		closeFile(tempFileRaf, false);
		tempFileRaf = null;
		
		// If the rename fails, the temp content is copied into the output file, and the temp file
		// is deleted afterwards.
		if(!tempFile.renameTo(originalFile))
		{
			tempFileRaf = WSClientUtil.openRandomAccessFile(tempFile, WSClientUtil.readWriteSyncMode);
			tempFileRaf.seek(0L);
			outputFileRaf = WSClientUtil.openRandomAccessFile(originalFile, WSClientUtil.readWriteSyncMode);
			outputFileRaf.setLength(0);
			outputFileRaf.seek(0L);		
			copyStream(tempFileRaf, outputFileRaf);
			closeFile(tempFileRaf, false);
			deleteFile(tempFile);
		}
		
		WSClientLibrary.logDebug(methodName + " ENDS");
		
		return new UnwrapOutputDetails(outputFileName, customMetadata);
    } 
    catch (IOException e)
    {
      // Deletes the temp file and any output. originalFile is still null if the failure came
      // before the output name was checked, and deleteFile ignores null.
      deleteFile(tempFile);
      deleteFile(originalFile);
      throw new WSClientException(-600046, new Object[]{}, e);
    } 
    catch (WSClientException e)
    {
      deleteFile(tempFile);
      deleteFile(originalFile);
      throw e;
    } finally
    {
      // Closes the HTML file, the temp file and any fallback output on every path.
      closeFile(htmlFileRaf, false);
      closeFile(tempFileRaf, false);
      closeFile(outputFileRaf, false);
    }
  }
  
  public boolean isHtmlWrapSupported(String fileName) throws WSClientException
  {
    String methodName = "WSClient :: isHtmlWrapSupported : ";
    this.ensureInitialized(true);

    File origFile = null;
    WSClientLibrary.logDebug(methodName
        + " Checking whether the file path is empty or not.");
    if (WSClientUtil.isNullOrBlank(fileName))
    {
      WSClientLibrary.logInfo(methodName + " File is missing ");
      throw new WSClientException(-600019);
    }
    origFile = new File(fileName);
    String fileExtension = WSClientUtil.getFileExtension(origFile.getName());
    // A name without an extension returns true, an unknown extension returns false, and otherwise
    // the extension entry decides.
    if (WSClientUtil.isNullOrBlank(fileExtension))
    {
      return true;
    }
    FileExt fileExtInfo = resourceManager.getFileExt(fileExtension);
    if (fileExtInfo == null)
    {
      return false;
    }
    return fileExtInfo.isHtmlWrapSupported();
  }
  
  /**
   * Copies from each file's current position to the source's end in 4 MB chunks, so callers seek
   * both files to zero first. An IOException becomes -600046.
   */
  private static void copyStream(RandomAccessFile source, RandomAccessFile target) throws WSClientException
  {
    byte bytes[] = new byte[4194304];
    int numBytes = 0;
    try
    {
      while((numBytes = source.read(bytes)) != -1)
      {
        target.write(bytes, 0, numBytes);
      }
    } catch (IOException e)
    {
      throw new WSClientException(-600046, new Object[]{}, e);
    }
  }
  
  /**
   * Compares canonical parent folders, so "/d/./x" and "/d/x" count as the same folder. A file
   * with no parent gives false, and resolving canonical paths can throw IOException.
   */
  private static boolean isInSameFolder(File file, File reference) throws IOException
  {
    File parent = file.getAbsoluteFile().getParentFile();
    File referenceParent = reference.getAbsoluteFile().getParentFile();
    if (parent == null || referenceParent == null)
    {
      return false;
    }
    return parent.getCanonicalFile().equals(referenceParent.getCanonicalFile());
  }

  /**
   * Null-safe. The delete result is ignored and any exception is swallowed, so cleanup never
   * replaces the error being reported.
   */
  private static void deleteFile(File file) throws WSClientException
  {
    String methodName = "WSClient :: deleteFile ";
    WSClientLibrary.logDebug(methodName + "STARTS");
    try
    {
      if (null != file)
      {
        file.delete();
      }
    }catch(Exception e)
    {}
    WSClientLibrary.logDebug(methodName + "ENDS");
    
  }
  
  public boolean isHtmlWrappedFile(String filePath) throws WSClientException
  {
    String method = "WSClient :: isHtmlWrappedFile : ";
    WSClientLibrary.logDebug(method + " START. ");
    this.ensureInitialized(true);
    // A blank path fails with INVALID_FILE carrying the path. The file is then opened read-only,
    // and the wrapper decides from its content.
    if(WSClientUtil.isNullOrBlank(filePath))
    {
      throw new WSClientException(WSExceptionConstants.INVALID_FILE, new String[]{filePath});
    }
    
    RandomAccessFile rfile = null;
    File file = null;
    
    try
    {
      file = new File(filePath);
      if (!file.exists() || !file.isFile())
      {
        WSClientLibrary.logInfo(method + " File does not exist. " + file);
        throw new WSClientException( WSExceptionConstants.INVALID_FILE,
            new Object[]
            { file });
      }
      
      rfile = WSClientUtil.openRandomAccessFile(file, "r");
      
      WSClientLibrary.logDebug(method + " ENDS. ");
      
      return htmlWrapper.isHtmlWrapped(rfile);
      
    } catch (WSClientException e)
    {
	  WSClientLibrary.logInfo(method + " Error while checking file protected " + file);
      throw e;
    } finally
    {
      HtmlHelper.closeRandomAccessFile(rfile, false);
    }
  }
  
  /**
   * Same checks and read-only open as isHtmlWrappedFile, returning the custom attributes the
   * wrapper finds.
   */
  public String getCustomAttributesFromHTMLFile(String filePath) throws WSClientException
  {
    String method = "WSClient :: getCustomAttributesFromHTMLFile : ";
    WSClientLibrary.logDebug(method + " START. ");
    this.ensureInitialized(true);
    if(WSClientUtil.isNullOrBlank(filePath))
    {
      throw new WSClientException(WSExceptionConstants.INVALID_FILE, new String[]{filePath});
    }
    
    RandomAccessFile rfile = null;
    File file = null;
    
    try
    {
      file = new File(filePath);
      if (!file.exists() || !file.isFile())
      {
        WSClientLibrary.logInfo(method + " File does not exist. " + file);
        throw new WSClientException(WSExceptionConstants.INVALID_FILE,
            new Object[]
            { file });
      }
      
      rfile = WSClientUtil.openRandomAccessFile(file, "r");

      WSClientLibrary.logDebug(method + " ENDS. ");
      
      return htmlWrapper.getCustomAttributes(rfile);
    } catch (WSClientException e)
    {
      WSClientLibrary.logInfo(method + " Error while get custom attributes from file " +file);
      throw e;
    } finally
    {
      HtmlHelper.closeRandomAccessFile(rfile, false);
    }
  }
  
  /**
   * unwrap calls this before extracting, so an unreadable wrapper fails before any temp file
   * exists.
   */
  public String getHtmlCustomMetadata(String filePath) throws WSClientException
  {
    String method = "WSClient :: getCustomAttributesFromHTMLFile : ";
    WSClientLibrary.logDebug(method + " START. ");
    this.ensureInitialized(true);
    if(WSClientUtil.isNullOrBlank(filePath))
    {
      throw new WSClientException(WSExceptionConstants.INVALID_FILE, new String[]{filePath});
    }
    
    RandomAccessFile rfile = null;
    File file = null;
    
    try
    {
      file = new File(filePath);
      if (!file.exists() || !file.isFile())
      {
        WSClientLibrary.logInfo(method + " File does not exist. " + file);
        throw new WSClientException(WSExceptionConstants.INVALID_FILE,
            new Object[]
            { file });
      }
      
      rfile = WSClientUtil.openRandomAccessFile(file, "r");

      WSClientLibrary.logDebug(method + " ENDS. ");
      
      return htmlWrapper.getCustomMetadata(rfile);
    } catch (WSClientException e)
    {
      WSClientLibrary.logInfo(method + " Error while get custom attributes from file " +file);
      throw e;
    } finally
    {
      HtmlHelper.closeRandomAccessFile(rfile, false);
    }
  }
  
  /**
   * Same checks and read-only open as the other HTML reads, returning the locale the wrapper
   * finds.
   */
  public String getLocaleFromHTMLFile(String filePath) throws WSClientException
  {
    String method = "WSClient :: getLocaleFromHTMLFile : ";
    WSClientLibrary.logDebug(method + " START. ");
    this.ensureInitialized(true);
    if(WSClientUtil.isNullOrBlank(filePath))
    {
      throw new WSClientException(WSExceptionConstants.INVALID_FILE, new String[]{filePath});
    }

    RandomAccessFile rfile = null;
    File file = null;
    
    try
    {
      file = new File(filePath);
      if (!file.exists() || !file.isFile())
      {
        WSClientLibrary.logInfo(method + " File does not exist. " + file);
        throw new WSClientException( WSExceptionConstants.INVALID_FILE,
            new Object[]
            { file });
      }
      
      rfile = WSClientUtil.openRandomAccessFile(file, "r");

      WSClientLibrary.logDebug(method + " ENDS. ");
      
      return htmlWrapper.getLocale(rfile);
    } catch (WSClientException e)
    {
      WSClientLibrary.logInfo(method + " Error while getting Locale from file " +file);
      throw e;
    } finally
    {
      HtmlHelper.closeRandomAccessFile(rfile, false);
    }
  }
  
    /**
   * This method returns the policy server id from the protected file header
   * 
   * @param filepath
   * @return {@link String}
   * @throws WSClientException
   */
  public String getPsIdFromFile(String filepath) throws WSClientException
  {
    String method = "WSClient :: getFileId : ";
    WSClientLibrary.logDebug(method + " START. ");
    this.ensureInitialized(true);
    WSClientLibrary.logDebug(method + " END. ");
    // Returns the header's server id. The example sends it as ps-id in its unprotect request.
    return getFileHeaderObject(filepath).getServerId();
  }
  
  public InternalHtmlWrapperVersions getSupportedHTMLWrapperVersions()
      throws WSClientException
  {
    final String method = "WSClient :: getSupportedHTMLWrapperVersions : ";
    WSClientLibrary.logDebug(method + " START. ");

    this.ensureInitialized(true);

    WSClientLibrary.logDebug(method + " END. ");
    // Returns a new object on every call.
    return new InternalHtmlWrapperVersions();
  }
  
  private boolean ensureInitialized(boolean doThrow) throws WSClientException
  {
    // Throws -600022 only when the flag is false and doThrow is true. Otherwise it returns the
    // flag.
    if (!initialized && doThrow)
    {
      throw new WSClientException(-600022);
    }

    return initialized;
  }

  public void setExternalHtmlWrapperVersions(Node supportedHtmlWrappedVersions)
      throws WSClientException
  {
    this.ensureInitialized(true);
    // Passes the versions node straight to the HTML wrapper, which governs later wrap and unwrap
    // calls on this instance.
    htmlWrapper.setExternalVersions(supportedHtmlWrappedVersions);
  }
}
