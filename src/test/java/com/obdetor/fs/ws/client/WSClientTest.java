/*
 * Exercises WSClient end to end against TestServer, which is started once for the class:
 * protecting, unprotecting, file details and header queries, and extension support checks. Each
 * reply comes from real request XML sent through FSHelperLibrary.sendRequest, using type 27 for
 * protection and 57 for unprotection. That reply is then handed back to the client, so every test
 * follows the same build, send and apply path. The client, the RSA key pair and the crypto-details
 * block are shared static state, and all are set in start before any test runs.
 */
package com.obdetor.fs.ws.client;

import static com.obdetor.fs.TestServer.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.helper.core.ProtectedFile;
import com.obdetor.fs.helper.core.UnprotectedFile;
import com.obdetor.fs.helper.env.HostDetails;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.ws.client.config.WSClientConfig;
import com.obdetor.fs.ws.client.core.FileMetadata;
import com.obdetor.fs.ws.client.core.SupportedExtensions;
import com.obdetor.fs.ws.client.pscp.CryptoHandler;
import com.obdetor.fs.ws.client.util.XmlUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WSClientTest {

	/**
	 * Plaintext that must vanish from the file after protection and come back byte for byte after
	 * unprotection.
	 */
	private static final byte[] CONTENT = "quarterly figures".getBytes();

	/**
	 * Sent hex-encoded inside cryptoDetails and passed again to the crypto-handler calls, so both
	 * sides see the same 16 bytes.
	 */
	private static final byte[] REQUEST_KEY = "0123456789abcdef".getBytes();

	private static WSClient client;

	/**
	 * The private half decrypts in handler, and the public half is published in cryptoDetails.
	 */
	private static KeyPair keys;

	private static String cryptoDetails;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.initialize();
		client = WSClient.newInstance(new WSClientConfig(TestServer.url(), extensions(TestServer.appPath())));
		// The 2048-bit public key's X.509 encoding is hex-encoded into the public-key element.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		cryptoDetails = "<crypto-details><public-key>" + HexFormat.of().formatHex(keys.getPublic().getEncoded())
				+ "</public-key><request-key>" + HexFormat.of().formatHex(REQUEST_KEY) + "</request-key></crypto-details>";
	}

	@AfterClass
	public static void terminate() throws Exception {
		TestServer.terminate();
	}

	/**
	 * Loads the extension table from the config file under the given application folder, so a
	 * client built from it sees that folder's rules.
	 */
	private static SupportedExtensions extensions(String appPath) throws Exception {
		SupportedExtensions extensions = new SupportedExtensions();
		extensions.load(appPath, WSClientLibrary.SUPPORTED_EXT_INFO_PATH);
		return extensions;
	}

	/**
	 * Decrypts with the private key matching the public key in cryptoDetails, and turns any cipher
	 * failure into IllegalStateException.
	 */
	private final CryptoHandler handler = data -> {
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			return rsa.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	};

	/**
	 * In these tests hot folder 93 yields basic-mode replies and 94 advanced-mode ones. The crypto
	 * argument is null when no crypto handler is used.
	 */
	private static String protectResponse(File file, int hotFolder, String crypto) throws Exception {
		return FSHelperLibrary.sendRequest(null, 27, FileRequests.buildRequest(client.getFileDetailsXML(file.getPath()),
				HostDetails.getEnvDetails(), "<hot-folder><id>" + hotFolder + "</id></hot-folder>", crypto,
				XmlUtil.elementXml("activity-comments", "c")));
	}

	/**
	 * The file id is read from the protected file itself, and the caller picks the ps-id, so a
	 * wrong one can be sent on purpose.
	 */
	private static String unprotectResponse(File file, String psId, String crypto) throws Exception {
		return FSHelperLibrary.sendRequest(null, 57, FileRequests.buildRequest(
				FileRequests.buildFileDetails(client.getFileId(file.getPath()), file.getPath()),
				XmlUtil.elementXml("ps-id", psId), HostDetails.getEnvDetails(), crypto,
				XmlUtil.elementXml("activity-comments", "c")));
	}

	/** A new file of that name and content, protected in place (basic mode) through the stand-in. */
	private static File protectedFile(String name, byte[] content, int hotFolder) throws Exception {
		File file = TestServer.file(name, content);
		// Source and target paths are the same, so encryption happens in place.
		client.protect(file.getPath(), protectResponse(file, hotFolder, null), file.getPath());
		return file;
	}

	private static UnprotectedFile unprotect(File file) throws Exception {
		// The ps-id comes from the file's own header, which makes the request match, and no crypto
		// handler is used.
		return client.unprotect(file.getPath(), unprotectResponse(file, client.getPsIdFromFile(file.getPath()), null), false, null, null);
	}

	/**
	 * Reads the extension recorded at protection time from the metadata block, whatever the file
	 * is now named.
	 */
	private static String storedExtension(File file) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			FileMetadata metadata = new FileMetadata();
			metadata.read(raf);
			return metadata.getFileExtension();
		}
	}

	private static File renamed(File file, String name) {
		File target = new File(file.getParentFile(), name);
		// renameTo reports failure by returning false rather than throwing, so it is asserted.
		assertTrue(file.renameTo(target));
		return target;
	}

	@Test
	public void newInstanceRefusesAConfigWithoutPolicyServerUrl() throws Exception {
		SupportedExtensions extensions = extensions(TestServer.appPath());
		// A null URL and a blank URL are both refused with the same code.
		assertFails(-600003, () -> WSClient.newInstance(new WSClientConfig(null, extensions)));
		assertFails(-600003, () -> WSClient.newInstance(new WSClientConfig(" ", extensions)));
	}

	@Test
	public void eachClientKeepsTheExtensionsOfItsOwnConfig() throws Exception {
		// A second application folder whose config marks txt as advanced-only.
		File otherApp = Files.createTempDirectory("otherApp").toFile();
		new File(otherApp, "config").mkdir();
		Files.writeString(new File(otherApp, WSClientLibrary.SUPPORTED_EXT_INFO_PATH).toPath(),
				"<supported-file-exts><file-ext><ext>txt</ext><buffer>protected.buf</buffer>"
						+ "<basic-protection>false</basic-protection><advanced-protection>true</advanced-protection>"
						+ "</file-ext></supported-file-exts>");
		WSClient other = WSClient.newInstance(new WSClientConfig(TestServer.url(), extensions(otherApp.getPath())));
		assertTrue(other.isAdvancedProtectionSupportedFile("a.txt"));
		// The shared client still treats txt as basic-only, so the two clients do not share
		// extension tables.
		assertFalse(client.isAdvancedProtectionSupportedFile("a.txt"));
		assertTrue(client.isBasicProtectionSupportedFile("a.txt"));
	}

	@Test
	public void protectEncryptsInPlaceAndStoresTheExtension() throws Exception {
		File file = TestServer.file("figures.txt", CONTENT);
		String response = protectResponse(file, 93, null);

		client.protect(file.getPath(), response, file.getPath());

		// ISO-8859-1 maps every byte to one character, which makes the plaintext search byte for
		// byte.
		assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("quarterly figures"));
		assertTrue(client.isProtectedFile(file.getPath()));
		assertEquals("txt", storedExtension(file));
	}

	@Test
	public void protectAndUnprotectWithACryptoHandler() throws Exception {
		File file = TestServer.file("figures.txt", CONTENT);

		// With the crypto flag set, the reply's key goes through handler;
		// refusesAKeyWhoseDigestDoesNotMatch shows that the handler's output is checked.
		ProtectedFile protectedFile = client.protectAndGetProtectedFile(file.getPath(), protectResponse(file, 93, cryptoDetails),
				file.getPath(), true, REQUEST_KEY, handler);

		assertEquals(file.getPath(), protectedFile.getFilePath());
		assertEquals(protectedFile.getFileId(), client.getFileId(file.getPath()));
		assertEquals("txt", storedExtension(file));
		String response = unprotectResponse(file, client.getPsIdFromFile(file.getPath()), cryptoDetails);
		UnprotectedFile unprotected = client.unprotect(file.getPath(), response, true, REQUEST_KEY, handler);
		assertEquals(file.getAbsolutePath(), unprotected.getFilePath());
		assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void protectRefusesAProtectionModeTheExtensionDoesNotSupport() throws Exception {
		// Each mode mismatch is refused with -600133 before the content is touched.
		File docx = TestServer.file("letter.docx", CONTENT);
		String basic = protectResponse(docx, 93, null);
		assertFails(-600133, () -> client.protect(docx.getPath(), basic, docx.getPath()));
		assertArrayEquals(CONTENT, Files.readAllBytes(docx.toPath()));

		File txt = TestServer.file("figures.txt", CONTENT);
		String advanced = protectResponse(txt, 94, null);
		assertFails(-600133, () -> client.protect(txt.getPath(), advanced, txt.getPath()));
		assertArrayEquals(CONTENT, Files.readAllBytes(txt.toPath()));
	}

	@Test
	public void unprotectRestoresTheOriginalUnderItsExtension() throws Exception {
		// Renamed to a name without an extension. Unprotect writes a.txt from the stored extension
		// and removes the extensionless file.
		File file = renamed(protectedFile("a.txt", CONTENT, 93), "a");

		UnprotectedFile unprotected = unprotect(file);

		assertTrue(unprotected.getFilePath(), unprotected.getFilePath().endsWith(File.separator + "a.txt"));
		assertArrayEquals(CONTENT, Files.readAllBytes(new File(unprotected.getFilePath()).toPath()));
		assertFalse(file.exists());
	}

	@Test(timeout = 60000)
	public void unprotectRefusesAnErrorResponseAndACutFile() throws Exception {
		File file = protectedFile("a.txt", CONTENT, 93);
		byte[] protectedBytes = Files.readAllBytes(file.toPath());
		// A wrong ps-id must produce -600036 with "(8)" in the message, and the protected bytes
		// must stay as they were.
		String response = unprotectResponse(file, "WRONG", null);

		try {
			client.unprotect(file.getPath(), response, false, null, null);
			fail();
		} catch (FSHelperException e) {
			assertEquals(-600036, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("(8)"));
		}
		assertArrayEquals(protectedBytes, Files.readAllBytes(file.toPath()));

		// Cut inside its last block: the tail cannot be decrypted.
		String answer = unprotectResponse(file, client.getPsIdFromFile(file.getPath()), null);
		byte[] cut = Arrays.copyOf(protectedBytes, protectedBytes.length - 3);
		Files.write(file.toPath(), cut);
		// The cut file is refused with -600029 and left exactly as cut.
		assertFails(-600029, () -> client.unprotect(file.getPath(), answer, false, null, null));
		assertArrayEquals(cut, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void reportsFileDetailsHeaderAndSupport() throws Exception {
		File file = TestServer.file("figures.txt", CONTENT);
		String details = client.getFileDetailsXML(file.getPath());
		assertTrue(details, details.contains(XmlUtil.elementXml("file-name", "figures.txt")));
		assertTrue(details, details.contains(XmlUtil.elementXml("file-size", String.valueOf(CONTENT.length))));
		assertTrue(details, details.contains(XmlUtil.elementXml("source-location", file.getParent())));
		assertTrue(details, details.contains(XmlUtil.elementXml("client-version", WSClient.getVersion())));
		// The second path supplies the name and folder reported to the server, while the real name
		// goes into target-file-name.
		details = client.getFileDetailsXML(file.getPath(), "shown" + File.separator + "report.txt");
		assertTrue(details, details.contains(XmlUtil.elementXml("file-name", "report.txt")));
		assertTrue(details, details.contains(XmlUtil.elementXml("target-file-name", "figures.txt")));
		assertTrue(details, details.contains(XmlUtil.elementXml("source-location", "shown")));
		assertFails(-600033, () -> client.getFileDetailsXML(file.getPath() + ".missing"));

		assertFalse(client.isProtectedFile(file.getPath()));
		// 70000 zero bytes reach past the first metadata slot at 61440 but hold no valid block.
		assertFalse(client.isProtectedFile(new byte[70000]));
		// protectAndGetFileName returns the file id, as the getFileId comparison shows.
		String fileId = client.protectAndGetFileName(file.getPath(), protectResponse(file, 93, null), file.getPath());
		assertTrue(client.isProtectedFile(file.getPath()));
		assertTrue(client.isProtectedFile(Files.readAllBytes(file.toPath())));
		assertEquals(fileId, client.getFileId(file.getPath()));
		assertEquals("PS-1", client.getPsIdFromFile(file.getPath()));
		String header = client.getFileHeader(file.getPath());
		assertTrue(header, header.contains(XmlUtil.elementXml("file-id", fileId)));
		assertTrue(header, header.contains(XmlUtil.elementXml("ps-id", "PS-1")));
		// An unprotected file has no id to read, so -600010 is expected.
		assertFails(-600010, () -> client.getFileId(TestServer.file("plain.txt", CONTENT).getPath()));
	}

	@Test
	public void reportsWhichFilesAreSupported() throws Exception {
		assertTrue(client.isBasicProtectionSupportedFile("a.txt"));
		assertFalse(client.isBasicProtectionSupportedFile("a.docx"));
		// Extension matching ignores case.
		assertTrue(client.isAdvancedProtectionSupportedFile("a.DOCX"));
		assertFalse(client.isAdvancedProtectionSupportedFile("a.pdf"));
		assertTrue(client.isSupportedFile("a.docx"));
		assertFalse(client.isSupportedFile("a"));
		assertTrue("a basic-only extension is supported", client.isSupportedFile("a.txt"));
		assertFalse("an unknown extension is not supported", client.isSupportedFile("a.xyz"));
		assertEquals("3.0.0.0", WSClient.getVersion());
	}

	@Test
	public void roundTripsAcrossTheFourMegabyteChunks() throws Exception {
		// Sizes of 4194309 and exactly 4194304 bytes straddle the chunk boundary. Seeding Random
		// with the size makes each content repeatable.
		for (int size : new int[] { 4 * 1024 * 1024 + 5, 4 * 1024 * 1024 }) {
			byte[] content = new byte[size];
			new Random(size).nextBytes(content);
			File file = protectedFile("big.pdf", content, 93);
			// Unprotect in place keeps the file's path.
			assertEquals(file.getAbsolutePath(), unprotect(file).getFilePath());
			assertArrayEquals("size " + size, content, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void unprotectNamesTheOutputFile() throws Exception {
		// The ".obdetor" suffix is dropped to give r.txt. k.TXT matches the stored txt regardless
		// of case and keeps its name. The advanced-mode file renamed to d stays d.
		File obdetor = renamed(protectedFile("r.txt", CONTENT, 93), "r.txt.obdetor");
		assertEquals(new File(obdetor.getParentFile(), "r.txt").getAbsolutePath(), unprotect(obdetor).getFilePath());
		assertFalse(obdetor.exists());

		File upper = renamed(protectedFile("k.txt", CONTENT, 93), "k.TXT");
		assertEquals(upper.getAbsolutePath(), unprotect(upper).getFilePath());
		assertArrayEquals(CONTENT, Files.readAllBytes(upper.toPath()));

		File advanced = TestServer.file("d.docx", CONTENT);
		client.protect(advanced.getPath(), protectResponse(advanced, 94, null), advanced.getPath());
		assertEquals("docx", storedExtension(advanced));
		File irmAware = renamed(advanced, "d");
		assertEquals(irmAware.getAbsolutePath(), unprotect(irmAware).getFilePath());
		assertArrayEquals(CONTENT, Files.readAllBytes(irmAware.toPath()));
	}

	@Test
	public void refusesAKeyWhoseDigestDoesNotMatch() throws Exception {
		File file = TestServer.file("figures.txt", CONTENT);
		String response = protectResponse(file, 93, cryptoDetails);
		// This handler returns 32 bytes unrelated to the request key, so the key check fails with
		// -600092 and the file stays plain.
		CryptoHandler wrong = data -> new byte[32];

		assertFails(-600092, () -> client.protectAndGetProtectedFile(file.getPath(), response, file.getPath(), true, REQUEST_KEY, wrong));
		assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
		assertFalse(client.isProtectedFile(file.getPath()));
	}
}
