/*
 * Exercises FileSecureProtect against the policy server that TestServer starts. The tests cover
 * protecting a file in hot folder 93, refusing an unsupported or already protected file, failed
 * initializes that leave the helper library uninitialized, and a certificate install with no
 * server listening. The After hook terminates the helper library whenever a test left it
 * initialized, so each test starts from an uninitialized library.
 */
package com.alsavia.obdetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.helper.library.FSHelperLibrary;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class FileSecureProtectTest {

	@After
	public void terminate() throws Exception {
		TestServer.terminate();
	}

	/**
	 * Passes only when protect throws a FileSecureException whose message is exactly the given
	 * key. A protect that returns fails the test, naming the file.
	 */
	private static void assertRejected(String key, FileSecureProtect protect, File file) {
		try {
			protect.protect(file.getPath(), 93);
			fail("protected " + file);
		} catch (FileSecureException e) {
			assertEquals(key, e.getMessage());
		}
	}

	@Test
	public void protectsAFileThroughTheServer() throws Throwable {
		byte[] content = "quarterly figures".getBytes("UTF-8");
		File file = TestServer.file("figures.txt", content);
		FileSecureProtect protect = new FileSecureProtect(TestServer.configBuilder(2));
		protect.initialize();

		String fileId = protect.protect(file.getPath(), 93);

		// The bytes on disk must differ from the plain content. The helper library must now see
		// the path as protected, with the id that protect returned.
		assertFalse(Arrays.equals(content, Files.readAllBytes(file.toPath())));
		assertTrue(FSHelperLibrary.isProtectedFile(file.getPath()));
		assertEquals(fileId, FSHelperLibrary.getFileId(file.getPath()));
		// Terminating the protect object must also leave the helper library uninitialized.
		protect.terminate();
		assertFalse(FSHelperLibrary.isInitialized());
	}

	@Test
	public void rejectsUnsupportedAndProtectedFiles() throws Throwable {
		FileSecureProtect protect = new FileSecureProtect(TestServer.configBuilder(2));
		protect.initialize();
		assertRejected("alsavia.backend.obdetor.unsupportedFileExtension", protect, TestServer.file("figures.xyz", new byte[] { 1 }));

		File file = TestServer.file("figures.txt", new byte[] { 1 });
		// The first protect of this file has to succeed, so the second is refused because the file
		// is already protected and for no other reason.
		protect.protect(file.getPath(), 93);
		assertRejected("alsavia.backend.obdetor.fileIsAlreadyProtected", protect, file);
	}

	private static void assertInitializeFails(int port, String passphrase) throws Exception {
		try {
			new FileSecureProtect(new FileSecureConfigBuilder(TestServer.appPath(), "localhost", port, "policyserver", 10, passphrase, 2)).initialize();
			fail();
		} catch (FileSecureException e) {
			assertEquals("alsavia.backend.obdetor.canNotValidateConnection", e.getMessage());
		}
		assertFalse(FSHelperLibrary.isInitialized());
	}

	@Test
	public void failedInitializeLeavesTheLibraryUninitialized() throws Exception {
		// Nothing listens on port 1. The second call reaches the server but gives a passphrase
		// that cabinet 10 does not have. Both cases must report the same key.
		assertInitializeFails(1, "PASSPHRASE");
		assertInitializeFails(TestServer.server().getPort(), "WRONG");
	}

	@Test
	public void certificateInstallFailsWithoutAServer() {
		try {
			InstallCertUtil.installCertificateIfNotExists("localhost", 1, "changeit");
			fail();
		} catch (AlsaViaCertificateException e) {
			// The failure message names the host and port that the install tried.
			assertTrue(e.getMessage().contains("localhost:1"));
		}
	}
}
