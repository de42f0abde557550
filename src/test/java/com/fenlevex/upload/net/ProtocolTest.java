/*
 * Round-trip tests for the wire messages. Each test builds a message and turns it into bytes, then
 * feeds the bytes back through a stream that gives at most three bytes a read. The test reads the
 * leading operation tag itself and lets parse read the rest. One test instead hands
 * CheckStatusProtocol.parse a hand-written message whose name length is negative.
 */
package com.fenlevex.upload.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.fenlevex.upload.utils.Operation;

public class ProtocolTest {
	private static final String HASH = "00112233445566778899aabbccddeeff";
	/**
	 * The same 16 bytes as the hex string HASH, for messages that carry the hash raw rather than
	 * as text.
	 */
	private static final byte[] HASH_BYTES = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
			(byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff };

	/** The message as a receiver gets it from a socket: a few bytes a read. */
	private static DataInputStream received(byte[] message) {
		return new DataInputStream(new ByteArrayInputStream(message) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Capping each read at three bytes splits every int, long and hash across several
				// reads, so parsing that assumes one read fills a field fails here.
				return super.read(b, off, Math.min(len, 3));
			}
		});
	}

	@Test
	public void checkMessagesSurviveToByteArrayThenParse() throws Exception {
		CheckStatusProtocol check = new CheckStatusProtocol();
		check.setFileCount(2);
		check.setHashStringList(Arrays.asList(HASH, "ffeeddccbbaa99887766554433221100"));
		check.setFileSizeList(Arrays.asList(70000L, 5L));
		// The second name is outside ASCII, so encoding and decoding names must handle more than
		// plain ASCII text.
		check.setNameList(Arrays.asList("a.avi", "\u89c6\u9891.mp4"));
		DataInputStream in = received(check.toByteArray());
		// parse starts after the operation tag, so the test reads the tag first, as a receiver
		// that dispatches on it would.
		assertEquals(Operation.TAG_CHECK, in.readInt());
		CheckStatusProtocol parsed = CheckStatusProtocol.parse(in);
		assertEquals(check.getHashStringList(), parsed.getHashStringList());
		assertEquals(check.getFileSizeList(), parsed.getFileSizeList());
		assertEquals(check.getNameList(), parsed.getNameList());

		CheckStatusReturnProtocol result = new CheckStatusReturnProtocol();
		result.setFileCount(1);
		result.addHashString(HASH);
		result.addFileSize(4096);
		result.addNameString("a.avi");
		in = received(result.toByteArray());
		assertEquals(Operation.TAG_CHECK_RESULT, in.readInt());
		CheckStatusReturnProtocol parsedResult = CheckStatusReturnProtocol.parse(in);
		assertEquals(result.getHashStringList(), parsedResult.getHashStringList());
		assertEquals(result.getFileSizeList(), parsedResult.getFileSizeList());
		assertEquals(result.getFileNameList(), parsedResult.getFileNameList());
	}

	@Test
	public void uploadMessagesSurviveToByteArrayThenParse() throws Exception {
		UploadProtocol upload = new UploadProtocol();
		upload.setHash(HASH_BYTES);
		upload.setOffset(65536L);
		upload.setBufferLen(3);
		upload.setBuffer(new byte[] { 7, 8, 9 });
		DataInputStream in = received(upload.toByteArray());
		assertEquals(Operation.TAG_UPLOAD, in.readInt());
		UploadProtocol parsed = UploadProtocol.parse(in);
		assertArrayEquals(HASH_BYTES, parsed.getHash());
		assertEquals(65536L, parsed.getOffset());
		assertArrayEquals(new byte[] { 7, 8, 9 }, parsed.getBuffer());

		UploadReturnProtocol result = new UploadReturnProtocol();
		result.setHash(HASH_BYTES);
		result.setReceiveSize(131072L);
		in = received(result.toByteArray());
		assertEquals(Operation.TAG_UPLOAD_RESULT, in.readInt());
		UploadReturnProtocol parsedResult = UploadReturnProtocol.parse(in);
		assertArrayEquals(HASH_BYTES, parsedResult.getHash());
		assertEquals(131072L, parsedResult.getReceiveSize());
	}

	@Test
	public void uploadWithZeroLengthParsesToNull() throws Exception {
		UploadProtocol upload = new UploadProtocol();
		upload.setHash(HASH_BYTES);
		// setBufferLen is not called and the buffer is empty; parse is expected to return null for
		// such a message rather than a message with no data.
		upload.setBuffer(new byte[0]);
		DataInputStream in = received(upload.toByteArray());
		// Drops the operation tag, which parse does not read.
		in.readInt();
		assertNull(UploadProtocol.parse(in));
	}

	@Test(expected = IOException.class)
	public void negativeNameLengthIsRefused() throws Exception {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(message);
		// Hand-built check message with no tag: file count 1, a hash, a size of 10, then -1 where
		// the name length goes; parse must refuse it with an IOException.
		out.writeInt(1);
		out.write(HASH_BYTES);
		out.writeLong(10L);
		out.writeInt(-1);
		CheckStatusProtocol.parse(received(message.toByteArray()));
	}
}
