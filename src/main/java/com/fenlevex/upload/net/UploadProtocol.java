/*
 * Encodes and decodes one chunk of file data: the file's hash, the byte offset where the chunk
 * starts in the file, and the chunk bytes with their length. ReceiveThread.send fills one for each
 * chunk and writes toByteArray to the socket. parse reads the same body once the caller has
 * consumed the operation tag.
 */
package com.fenlevex.upload.net;

import com.fenlevex.upload.utils.Operation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class UploadProtocol {
	private int operation = Operation.TAG_UPLOAD;
	private byte[] hash;
	private long offset;
	/**
	 * The number of bytes of buffer that are sent; toByteArray writes only buffer[0..bufferLen),
	 * so it must not exceed the buffer's length.
	 */
	private int bufferLen;
	private byte[] buffer;

	public int getBufferLen() {
		return bufferLen;
	}

	public void setBufferLen(int bufferLen) {
		this.bufferLen = bufferLen;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Returns null instead of a message when the length is 0 or negative, after the hash and
	 * offset have already been consumed from the stream.
	 */
	public static UploadProtocol parse(DataInputStream dataInputStream)
			throws IOException {
		UploadProtocol uploadProtocol = new UploadProtocol();
		byte[] hash = new byte[16];
		dataInputStream.readFully(hash);
		uploadProtocol.setHash(hash);
		uploadProtocol.setOffset(dataInputStream.readLong());
		int len = dataInputStream.readInt();
		if (len <= 0) {
			return null;
		}
		uploadProtocol.setBufferLen(len);
		byte[] fileBuffer = readBytes(dataInputStream, len);
		uploadProtocol.setBuffer(fileBuffer);
		return uploadProtocol;
	}

	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length: " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Layout: int tag, raw hash, long offset, int length, data. A full 65536-byte chunk with a
	 * 16-byte hash encodes to 4+16+8+4+65536 = 65568 bytes. The hash is written as it is, so parse
	 * lines up only when it is exactly 16 bytes.
	 */
	public byte[] toByteArray() throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		dataOutputStream.writeInt(getOperation());
		dataOutputStream.write(getHash());
		dataOutputStream.writeLong(getOffset());
		dataOutputStream.writeInt(getBufferLen());
		dataOutputStream.write(getBuffer(), 0, getBufferLen());
		byte[] encodeBytes = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		dataOutputStream.close();
		return encodeBytes;
	}

}
