/*
 * Writes one FileMetadata block into a file and checks where it lands, that it reads back the same
 * from the file and from a raw block, how protected bytes are detected, and which changed blocks
 * are refused. The helper written() builds each fixture: it puts the block in the first slot and
 * pads the file to the header buffer size. Refusal is expected as a WSClientException with code
 * -600048.
 */
package com.obdetor.fs.ws.client.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdetor.fs.TestServer;
import com.obdetor.fs.ws.client.exception.WSClientException;
import com.obdetor.fs.ws.client.util.WSClientUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class FileMetadataTest {

	/**
	 * 40 ASCII bytes used as the header digest, compared byte for byte after reading.
	 */
	private static final byte[] DIGEST = "0123456789abcdef0123456789abcdef01234567".getBytes(StandardCharsets.US_ASCII);

	/** A file holding one written metadata block in the first slot, long enough to be searched. */
	private static File written() throws Exception {
		FileMetadata metadata = new FileMetadata();
		metadata.setBufferFileSize(96);
		metadata.setHeaderSize(FileHeader.getHeaderSize());
		metadata.setHeaderDigest(DIGEST);
		metadata.setFileExtension("docx");
		File file = TestServer.file("block.bin", new byte[0]);
		try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
			metadata.write(access);
			// Pads the file to the buffer size so the search for a block has a full region to
			// scan.
			access.setLength(FileHeader.getBufferSize());
		}
		return file;
	}

	private static void assertRefused(byte[] block) {
		try {
			new FileMetadata().readFromBuffer(block);
			fail("read");
		} catch (WSClientException e) {
			assertEquals(-600048, e.getErrorCode());
		}
	}

	@Test
	public void blocksGoToTheFirstSlotThatFits() {
		// Offsets 0 and 61440 both round up to the first slot at 61440. 70000 rounds up to 126976,
		// which is 61440 + 65536. 614400 is clamped to MAX_OFFSET.
		assertEquals(61440, FileMetadata.roundUpToOffset(0));
		assertEquals(61440, FileMetadata.roundUpToOffset(61440));
		assertEquals(126976, FileMetadata.roundUpToOffset(70000));
		assertEquals(FileMetadata.MAX_OFFSET, FileMetadata.roundUpToOffset(600 * 1024));
	}

	@Test
	public void readsBackWhatItWrote() throws Exception {
		File file = written();
		FileMetadata read = new FileMetadata();
		try (RandomAccessFile access = new RandomAccessFile(file, "r")) {
			read.read(access);
		}
		assertEquals(61440, read.getStartOffset());
		assertEquals(96, read.getBufferFileSize());
		assertEquals(FileHeader.getHeaderSize(), read.getHeaderSize());
		assertArrayEquals(DIGEST, read.getHeaderDigest());
		// written() never sets the algorithm, key length or block length, so these values come
		// from FileMetadata itself.
		assertEquals(2, read.getAlgoType());
		assertEquals(16, read.getKeyLength());
		assertEquals(16, read.getBlockLength());
		assertEquals("docx", read.getFileExtension());

		byte[] bytes = Files.readAllBytes(file.toPath());
		FileMetadata fromBuffer = new FileMetadata();
		// readFromBuffer takes exactly one block-sized slice, starting at the first slot.
		fromBuffer.readFromBuffer(Arrays.copyOfRange(bytes, 61440, 61440 + FileMetadata.getMetadataSize()));
		assertArrayEquals(DIGEST, fromBuffer.getHeaderDigest());
		assertEquals("docx", fromBuffer.getFileExtension());
	}

	@Test
	public void onlySignedLongEnoughInputIsProtected() throws Exception {
		byte[] bytes = Files.readAllBytes(written().toPath());
		assertTrue(FileMetadata.isFileProtectedBytes(bytes));
		// One byte too short, the same length but all zero, and null each give false; null returns
		// false rather than throwing.
		assertFalse(FileMetadata.isFileProtectedBytes(Arrays.copyOf(bytes, bytes.length - 1)));
		assertFalse(FileMetadata.isFileProtectedBytes(new byte[bytes.length]));
		assertFalse(FileMetadata.isFileProtectedBytes(null));
	}

	@Test
	public void refusesNewerVersionsAndOtherKeyLengths() throws Exception {
		byte[] block = Arrays.copyOfRange(Files.readAllBytes(written().toPath()), 61440, 61440 + FileMetadata.getMetadataSize());
		byte[] newer = block.clone();
		// The test treats the ints at 64 and 68 as version fields and raises both to 4, then sets
		// the int at 124 to a key length of 32.
		System.arraycopy(WSClientUtil.intToBytes(4), 0, newer, 64, 4);
		System.arraycopy(WSClientUtil.intToBytes(4), 0, newer, 68, 4);
		assertRefused(newer);

		byte[] longKey = block.clone();
		System.arraycopy(WSClientUtil.intToBytes(32), 0, longKey, 124, 4);
		assertRefused(longKey);
	}
}
