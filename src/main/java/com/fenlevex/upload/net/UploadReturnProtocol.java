/*
 * Holds the reply to one upload message, a hash and a received size, and turns it into bytes and
 * back. toByteArray writes a 4-byte operation tag, then the hash bytes, then an 8-byte long. parse
 * reads only the 16-byte hash and the long, so the caller must have read the tag already, as the
 * tests do.
 */
package com.fenlevex.upload.net;

import com.fenlevex.upload.utils.Operation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UploadReturnProtocol {
	/**
	 * Defaults to the upload-result tag, so a new reply needs no setOperation call before
	 * toByteArray.
	 */
	private int operation = Operation.TAG_UPLOAD_RESULT;
	private byte[] hash;
	private long receiveSize;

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

	public long getReceiveSize() {
		return receiveSize;
	}

	public void setReceiveSize(long receiveSize) {
		this.receiveSize = receiveSize;
	}

	public static UploadReturnProtocol parse(DataInputStream dataInputStream)
			throws IOException {
		UploadReturnProtocol uploadReturnProtocol = new UploadReturnProtocol();
		byte[] hash = new byte[16];
		// readFully keeps reading across short socket reads until all 16 bytes arrive, and throws
		// EOFException if the stream ends first.
		dataInputStream.readFully(hash);
		uploadReturnProtocol.setHash(hash);
		uploadReturnProtocol.setReceiveSize(dataInputStream.readLong());
		return uploadReturnProtocol;
	}

	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		dataOutputStream.writeInt(getOperation());
		// The hash is written at its own length, while parse always reads 16 bytes, so the hash
		// must be 16 bytes for the reply to parse back.
		dataOutputStream.write(getHash());
		// Example: a 16-byte hash gives a message of 4 + 16 + 8 = 28 bytes.
		dataOutputStream.writeLong(getReceiveSize());
		byte[] encodeBytes = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		dataOutputStream.close();
		return encodeBytes;
	}

}
