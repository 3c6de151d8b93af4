/*
 * Drives FSHelperLibrary and WSClientLibrary end to end against TestServer's policy server. The
 * tests cover protect and unprotect, reading a file's id and header, the connection pool and
 * connections made outside it, moving between URLs, retry after a session expires, and the
 * initialized, terminating and terminated states. Most tests start with TestServer.initialize,
 * which sets a pool size of 2, and the After hook terminates the library when a test leaves it
 * initialized. Pool state is checked through the snapshot that status() writes to the log under
 * the copied app folder.
 */
package com.obdetor.fs.helper.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.obdetor.fs.TestServer.assertFails;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.helper.enums.ProtectionType;
import com.obdetor.fs.helper.exception.FSHelperException;
import com.obdetor.fs.helper.request.FileRequests;
import com.obdetor.fs.ws.client.WSClientLibrary;
import com.obdetor.fs.ws.client.pscp.PSConnection;
import com.obdetor.fs.ws.client.pscp.exception.PSCPNoMoreConnectionException;
import com.obdetor.fs.ws.client.pscp.exception.PSCPSessionExpiredException;
import com.obdetor.fs.ws.client.version.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class FSHelperLibraryTest {

	private static final String HOT_FOLDER = "<hot-folder><id>93</id></hot-folder>";

	private static final byte[] CONTENT = "quarterly figures".getBytes(StandardCharsets.UTF_8);

	@After
	public void terminate() throws Exception {
		TestServer.terminate();
	}

	/**
	 * Protects a new file holding CONTENT through hot folder 93, passing null where other calls
	 * pass a caller's PSConnection.
	 */
	private static File protectedFile() throws Exception {
		File file = TestServer.file("figures.txt", CONTENT);
		FSHelperLibrary.protect(null, file.getPath(), ProtectionType.PROTECT_WITH_HF, HOT_FOLDER, null, null);
		return file;
	}

	/** The pool snapshot that status() wrote last to the WSCLIENT log under the app folder. */
	private static String lastStatus() throws Exception {
		String log = new String(Files.readAllBytes(Paths.get(TestServer.appPath(), "logs", "wsclient.log")), StandardCharsets.UTF_8);
		// lastIndexOf picks the newest snapshot, since the log may hold one per status() call. The
		// substring stops before the closing tag, so callers match only child elements.
		int start = log.lastIndexOf("<connection-pool>");
		assertTrue("no status in the log", start >= 0);
		return log.substring(start, log.indexOf("</connection-pool>", start));
	}

	@Test
	public void unprotectRestoresTheOriginalBytes() throws Exception {
		TestServer.initialize();
		File withConnection = protectedFile();
		File withoutConnection = protectedFile();
		assertFalse(Arrays.equals(CONTENT, Files.readAllBytes(withConnection.toPath())));

		// One file is unprotected through a caller's connection and the other with null. Both must
		// come back byte for byte.
		PSConnection connection = FSHelperLibrary.createPSConnection();
		FSHelperLibrary.unprotect(connection, withConnection.getPath(), "done");
		FSHelperLibrary.releasePSConnection(connection);
		FSHelperLibrary.unprotect(null, withoutConnection.getPath(), null);

		assertArrayEquals(CONTENT, Files.readAllBytes(withConnection.toPath()));
		assertArrayEquals(CONTENT, Files.readAllBytes(withoutConnection.toPath()));
		assertFalse(FSHelperLibrary.isProtectedFile(withoutConnection.getPath()));

		// Whole blocks carry no padding, even when the last byte looks like padding.
		byte[] wholeBlocks = Arrays.copyOf(CONTENT, 48);
		// The file is the 17 bytes of CONTENT followed by zeros up to 48, with the last byte set
		// to 1. Unprotect must return all 48 bytes unchanged.
		wholeBlocks[47] = 1;
		File unpadded = TestServer.file("blocks.txt", wholeBlocks);
		FSHelperLibrary.protect(null, unpadded.getPath(), ProtectionType.PROTECT_WITH_HF, HOT_FOLDER, null, null);
		FSHelperLibrary.unprotect(null, unpadded.getPath(), null);
		assertArrayEquals(wholeBlocks, Files.readAllBytes(unpadded.toPath()));

		// A length that matches the header's size in neither reading is refused.
		String details = WSClientLibrary.getFileDetailsXML(unpadded.getPath());
		// The file details say 48 bytes, but the request sent to the server declares 46. The
		// answer used to protect the file therefore carries a size that disagrees with the data.
		String request = FileRequests.buildRequest(details.replace("<file-size>48<", "<file-size>46<"), HOT_FOLDER);
		// Protects through WSClientLibrary directly, using the answer to the altered request
		// instead of going through FSHelperLibrary.protect.
		WSClientLibrary.protect(unpadded.getPath(), FSHelperLibrary.sendRequest(null, 27, request), details);
		byte[] refused = Files.readAllBytes(unpadded.toPath());
		assertFails(-600027, () -> FSHelperLibrary.unprotect(null, unpadded.getPath(), null));
		// The refused unprotect must leave the protected bytes exactly as they were.
		assertArrayEquals(refused, Files.readAllBytes(unpadded.toPath()));
	}

	@Test
	public void aFailedProtectLeavesTheFileAsItWasAndNoBackup() throws Exception {
		TestServer.initialize();
		File file = TestServer.file("figures.txt", CONTENT);
		String details = WSClientLibrary.getFileDetailsXML(file.getPath());
		// A real protect answer is fetched, then its algo is changed from 2 to 3 before
		// WSClientLibrary.protect, which must fail with -600015.
		String answer = FSHelperLibrary.sendRequest(null, 27, FileRequests.buildRequest(details, HOT_FOLDER));
		assertFails(-600015, () -> WSClientLibrary.protect(file.getPath(), answer.replace("<algo>2</algo>", "<algo>3</algo>"), details));
		assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
		// Only the original file may remain in its own temporary folder, so no backup or other
		// file is left behind.
		assertEquals(1, file.getParentFile().list().length);
	}

	@Test
	public void readsTheIdentityAndStateOfFiles() throws Exception {
		TestServer.initialize();
		File file = TestServer.file("figures.txt", CONTENT);
		String fileId = FSHelperLibrary.protect(null, file.getPath(), ProtectionType.PROTECT_WITH_HF, HOT_FOLDER, null, null);
		File plain = TestServer.file("plain.txt", CONTENT);

		assertEquals(fileId, FSHelperLibrary.getFileId(file.getPath()));
		String header = FSHelperLibrary.getFileHeader(file.getPath());
		// The header XML must start with the server URL, the ps-id PS-1, the returned file id and
		// the plain size, which is 17 here.
		assertTrue(header, header.startsWith("<header><urls><url>" + TestServer.url() + "</url></urls><ps-id>PS-1</ps-id><file-id>" + fileId
				+ "</file-id><file-size>" + CONTENT.length + "</file-size>"));
		assertTrue(header, header.contains("<cvc>1</cvc><fv>1</fv>"));

		assertTrue(FSHelperLibrary.isProtectedFile(file.getPath()));
		// isProtectedFile answers the same way for a path and for the file's bytes.
		assertTrue(FSHelperLibrary.isProtectedFile(Files.readAllBytes(file.toPath())));
		assertFalse(FSHelperLibrary.isProtectedFile(plain.getPath()));
		assertFalse(FSHelperLibrary.isProtectedFile(CONTENT));
		assertTrue(FSHelperLibrary.isSupportedFile(plain.getPath()));
		// The .xyz path is refused even though no file exists at it.
		assertFalse(FSHelperLibrary.isSupportedFile(new File(plain.getParentFile(), "figures.xyz").getPath()));
	}

	@Test
	public void poolReusesReleasedConnectionsUpToItsSize() throws Exception {
		TestServer.initialize(); // pool size 2
		PSConnection first = FSHelperLibrary.getPSConnection();
		FSHelperLibrary.releasePSConnection(first);
		// A released pooled connection goes back idle, and the next get returns that same object.
		assertSame(first, FSHelperLibrary.getPSConnection());
		PSConnection second = FSHelperLibrary.getPSConnection();
		assertNotSame(first, second);

		// With both pooled connections assigned, a third get fails with -600052 as
		// PSCPNoMoreConnectionException.
		FSHelperException full = assertFails(-600052, FSHelperLibrary::getPSConnection);
		assertTrue(full instanceof PSCPNoMoreConnectionException);

		// Outside the pool: still possible when the pool is full, and ended on release.
		PSConnection own = FSHelperLibrary.createPSConnection();
		FSHelperLibrary.releasePSConnection(own);
		assertTrue(own.isTerminated());
		// Releasing a connection made outside the pool does not end the pooled connection first.
		assertFalse(first.isTerminated());

		FSHelperLibrary.releasePSConnection(second);
		// After second is released, first is still assigned, so the snapshot must show 1 idle and
		// 1 assigned.
		new FSHelperLibrary().status();
		String status = lastStatus();
		assertTrue(status, status.contains("<idle-count>1</idle-count>"));
		assertTrue(status, status.contains("<assigned-count>1</assigned-count>"));
		assertTrue(status, status.contains("<current-url>" + TestServer.url() + "</current-url>"));
		FSHelperLibrary.releasePSConnection(first);
	}

	@Test
	public void connectionsMoveOnToTheLastAccessibleURL() throws Exception {
		int port = TestServer.server().getPort();
		// Nothing listens on port 1, so of the two URLs, only the second reaches the test server.
		String unreachable = "<url><server>localhost</server><port>1</port><app-name>policyserver</app-name></url>";
		String reachable = "<url><server>localhost</server><port>" + port + "</port><app-name>policyserver</app-name></url>";
		// This test initializes with its own config rather than TestServer's, with the unreachable
		// URL listed first and logger initialization on.
		FSHelperLibrary.initialize("<?xml version=\"1.0\" encoding=\"UTF-16\" ?><fs-helper-config><locale>en-US</locale>"
				+ "<app-path>" + TestServer.appPath() + "</app-path><initalize-logger>true</initalize-logger>"
				+ "<ps-details><urls>" + unreachable + reachable + "</urls></ps-details>"
				+ "<login-details><user-type>1</user-type><hotfolder-cabinet><id>10</id><passphrase>PASSPHRASE</passphrase></hotfolder-cabinet></login-details>"
				+ "<session-pool><max-size>2</max-size><default-session-timeout>900</default-session-timeout></session-pool></fs-helper-config>");
		new FSHelperLibrary().status();
		// Right after initialize, the current URL is still the first one. It moves to the
		// reachable URL only once a connection is made.
		assertTrue(lastStatus().contains("<current-url>https://localhost:1/policyserver</current-url>"));

		PSConnection pooled = FSHelperLibrary.getPSConnection();
		assertEquals(TestServer.url(), pooled.getURL());
		new FSHelperLibrary().status();
		assertTrue(lastStatus().contains("<current-url>" + TestServer.url() + "</current-url>"));
		PSConnection own = FSHelperLibrary.createPSConnection();
		// A connection made outside the pool also ends up on the reachable URL.
		assertEquals(TestServer.url(), own.getURL());
		FSHelperLibrary.releasePSConnection(own);
		FSHelperLibrary.releasePSConnection(pooled);
	}

	@Test
	public void sendRequestRetriesAnExpiredPoolSessionOnlyOnce() throws Exception {
		TestServer.initialize();
		// A bare request returns value 1, a session timeout of 1800 and ps-id PS-1.
		String ping = FSHelperLibrary.sendRequest(null, 5, FileRequests.buildRequest());
		assertTrue(ping, ping.contains("<return-value>1</return-value>"));
		assertTrue(ping, ping.contains("<session-time-out>1800</session-time-out><ps-id>PS-1</ps-id>"));

		File file = TestServer.file("figures.txt", CONTENT);
		String protectRequest = FileRequests.buildRequest(WSClientLibrary.getFileDetailsXML(file.getPath()), HOT_FOLDER);
		PSConnection pooled = FSHelperLibrary.getPSConnection();
		FSHelperLibrary.releasePSConnection(pooled);
		// The server expires the session of the released pooled connection. sendRequest with null
		// must still succeed, and the next get must yield a different object, showing the expired
		// connection was replaced.
		TestServer.server().expireSessions();
		String answer = FSHelperLibrary.sendRequest(null, 27, protectRequest);
		assertTrue(answer, answer.contains("<return-value>1</return-value>"));
		PSConnection retried = FSHelperLibrary.getPSConnection();
		assertNotSame(pooled, retried);
		FSHelperLibrary.releasePSConnection(retried);

		PSConnection callers = FSHelperLibrary.createPSConnection();
		TestServer.server().expireSessions();
		// A caller's own connection gets no retry. After its session expires, the same request
		// fails with -600071 as PSCPSessionExpiredException.
		FSHelperException expired = assertFails(-600071, () -> FSHelperLibrary.sendRequest(callers, 27, protectRequest));
		assertTrue(expired instanceof PSCPSessionExpiredException);

		// A blank request body is refused with -600084.
		assertFails(-600084, () -> FSHelperLibrary.sendRequest(null, 5, " "));
	}

	@Test
	public void callsFailOutsideTheInitializedState() throws Exception {
		TestServer.initialize();
		File file = protectedFile();
		FSHelperLibrary.terminate();
		// After terminate, the library is neither initialized nor terminated, and calls fail with
		// -600086.
		assertFalse(FSHelperLibrary.isInitialized());
		assertFalse(FSHelperLibrary.isTerminated());
		assertFails(-600086, FSHelperLibrary::getPSConnection);
		assertFails(-600086, () -> FSHelperLibrary.isProtectedFile(file.getPath()));
		assertFails(-600086, () -> FSHelperLibrary.unprotect(null, file.getPath(), null));

		// A second terminate also fails with -600086 but leaves isTerminated true. Initializing
		// again clears that state, and the file protected earlier still unprotects.
		assertFails(-600086, FSHelperLibrary::terminate);
		assertTrue(FSHelperLibrary.isTerminated());
		TestServer.initialize();
		assertFalse(FSHelperLibrary.isTerminated());
		FSHelperLibrary.unprotect(null, file.getPath(), null);
		assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void callsFailWhileTerminateIsInProgress() throws Exception {
		TestServer.initialize();
		Thread terminating = new Thread(() -> {
			try {
				FSHelperLibrary.terminate();
			} catch (FSHelperException e) {
				throw new IllegalStateException(e);
			}
		});
		// String literals are interned, so this locks the same object as every other use of this
		// literal in the JVM. The assertions rely on terminate waiting on this lock after
		// isTerminated turns true, so -600087 can be seen while the lock is held.
		synchronized ("SYNC_VARIABLE") {
			terminating.start();
			// Polls for up to five seconds for the terminating state to appear.
			long deadline = System.currentTimeMillis() + 5000;
			while (!FSHelperLibrary.isTerminated() && System.currentTimeMillis() < deadline) {
				Thread.sleep(5);
			}
			assertTrue(FSHelperLibrary.isTerminated());
			assertFails(-600087, FSHelperLibrary::getPSConnection);
		}
		// Once the lock is released, terminate must finish within five seconds and leave the
		// library uninitialized.
		terminating.join(5000);
		assertFalse(terminating.isAlive());
		assertFalse(FSHelperLibrary.isInitialized());
	}

	@Test
	public void reportsItsVersion() throws Exception {
		// The helper library's version must match the Web Service Client line that Version.main
		// prints among its three lines.
		assertEquals("1.9.0.0", FSHelperLibrary.getVersion());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failure in main
		// cannot leave output redirected for later tests.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("Java Library (1.5.0.0)" + n + "Web Service Client (1.9.0.0)" + n + "FileSecure (2.38.0.0)" + n, printed.toString("UTF-8"));
	}
}
