/*
 * Checks that FSHelperLibrary refuses a protected file whose header bytes were changed, or whose
 * header marks it invalid, and that a refusal leaves the file as it was. Each test starts
 * TestServer itself, and the @After method terminates it. The second test builds a protect reply
 * by hand so it can set fv to 0 and then drive protection through WSClientLibrary.
 */
package com.obdetor.fs.ws.client.core;

import static com.obdetor.fs.TestServer.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.helper.enums.ProtectionType;
import com.obdetor.fs.helper.library.FSHelperLibrary;
import com.obdetor.fs.ws.client.WSClientLibrary;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Test;

public class FileHeaderTest {

	private static final byte[] CONTENT = "quarterly figures".getBytes(StandardCharsets.UTF_8);

	@After
	public void terminate() throws Exception {
		TestServer.terminate();
	}

	@Test
	public void aChangedHeaderIsCorrupt() throws Exception {
		TestServer.initialize();
		File file = TestServer.file("figures.txt", CONTENT);
		FSHelperLibrary.protect(null, file.getPath(), ProtectionType.PROTECT_WITH_HF, "<hot-folder><id>93</id></hot-folder>", null, null);
		try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
			FileMetadata metadata = new FileMetadata();
			metadata.read(access);
			// The position lies 100 bytes past the end of the metadata block, inside the data the
			// test treats as the header.
			long position = metadata.getStartOffset() + FileMetadata.getMetadataSize() + 100;
			access.seek(position);
			int value = access.read();
			access.seek(position);
			// XOR with 0x01 flips the lowest bit, so the byte always differs from before.
			access.write(value ^ 0x01);
		}
		// A snapshot of the changed bytes, used to show that both refusals leave them alone.
		byte[] changed = Files.readAllBytes(file.toPath());

		assertFails(-600017, () -> FSHelperLibrary.getFileHeader(file.getPath()));
		assertFails(-600017, () -> FSHelperLibrary.unprotect(null, file.getPath(), null));
		assertArrayEquals(changed, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aFileMarkedInvalidIsNotUnprotected() throws Exception {
		TestServer.initialize();
		File file = TestServer.file("figures.txt", CONTENT);
		String fileDetailsXml = WSClientLibrary.getFileDetailsXML(file.getPath());
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		// A success reply with file-id F0 and ps-id PS-1, whose header carries fv 0.
		String response = "<response><request-status><return-value>1</return-value></request-status>"
				+ "<encryption-details><algo>2</algo><key-length>16</key-length><block-length>16</block-length><data-enc-key>"
				+ HexFormat.of().formatHex(key) + "</data-enc-key><key-encrypted>1</key-encrypted></encryption-details>"
				+ "<file-details><file-id>F0</file-id></file-details><ps-id>PS-1</ps-id><advanced-protection>0</advanced-protection>"
				+ "<header><urls><url>" + TestServer.url() + "</url></urls><ps-id>PS-1</ps-id><file-id>F0</file-id><file-size>"
				+ CONTENT.length + "</file-size><file-digest>0</file-digest><cvc>1</cvc><fv>0</fv></header></response>";
		WSClientLibrary.protect(file.getPath(), response, fileDetailsXml);
		byte[] protectedBytes = Files.readAllBytes(file.toPath());
		// The fv value from the reply is stored in the header unchanged.
		assertTrue(FSHelperLibrary.getFileHeader(file.getPath()).contains("<fv>0</fv>"));

		// Protection succeeded, but unprotect refuses the file with -600035 and writes nothing.
		assertFails(-600035, () -> FSHelperLibrary.unprotect(null, file.getPath(), null));
		assertArrayEquals(protectedBytes, Files.readAllBytes(file.toPath()));
	}
}
