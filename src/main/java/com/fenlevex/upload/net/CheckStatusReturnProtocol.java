/*
 * Carries the server's reply to a check request: the files it already knows, each as a 16-byte
 * hash, a size and a name, in the same wire layout as the request but under the check-result tag.
 * ReceiveThread reads the tag, calls parse, and resumes each listed file from its size. The lists
 * are parallel by index, and each must hold file-count entries for the written form to parse back.
 */
package com.fenlevex.upload.net;

import com.fenlevex.upload.utils.Operation;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheckStatusReturnProtocol {
	private int operation = Operation.TAG_CHECK_RESULT;
	private int fileCount;
	private List<String> hashStringList = new ArrayList<String>();
	private List<Long> fileSizeList = new ArrayList<Long>();
	private List<String> fileNameList = new ArrayList<String>();

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public List<String> getHashStringList() {
		return hashStringList;
	}

	public void setHashStringList(List<String> hashStringList) {
		this.hashStringList = hashStringList;
	}

	public List<Long> getFileSizeList() {
		return fileSizeList;
	}

	public void setFileSizeList(List<Long> fileSizeList) {
		this.fileSizeList = fileSizeList;
	}

	public List<String> getFileNameList() {
		return fileNameList;
	}

	public void setFileNameList(List<String> fileNameList) {
		this.fileNameList = fileNameList;
	}

	/**
	 * A count of 0 leaves all three lists empty and reads nothing further. A negative count also
	 * skips every loop, but it is still stored as the file count.
	 */
	public static CheckStatusReturnProtocol parse(DataInputStream dataInputStream)
			throws Exception {
		CheckStatusReturnProtocol returnProtocol = new CheckStatusReturnProtocol();
		int fileCount = dataInputStream.readInt();
		returnProtocol.setFileCount(fileCount);

		for (int i = 0; i < fileCount; i++) {
			byte[] hash = new byte[16];
			dataInputStream.readFully(hash);
			String hashString = Hex.encodeHexString(hash);
			returnProtocol.addHashString(hashString);
		}

		for (int i = 0; i < fileCount; i++) {
			long fileSize = dataInputStream.readLong();
			returnProtocol.addFileSize(fileSize);
		}

		for (int i = 0; i < fileCount; i++) {
			int len = dataInputStream.readInt();

			// A name length of 0 gives an empty name; a negative one ends parsing with an
			// IOException.
			byte[] nameBuffer = readBytes(dataInputStream, len);
			String nameString = new String(nameBuffer, "UTF-8");
			returnProtocol.addNameString(nameString);
		}
		return returnProtocol;
	}

	/**
	 * Keeps pulling up to 8192 bytes per read until len bytes have arrived, so a name that reaches
	 * the socket in pieces is still read whole; EOFException if the stream closes first.
	 */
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
	 * Writes the count exactly as set, not taken from the list sizes, followed by raw hash bytes,
	 * longs and length-prefixed UTF-8 names.
	 */
	public byte[] toByteArray() throws IOException, DecoderException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		dataOutputStream.writeInt(getOperation());
		dataOutputStream.writeInt(getFileCount());

		for (String hashString : getHashStringList()) {
			dataOutputStream.write(Hex.decodeHex(hashString));
		}
		for (long fileSize : getFileSizeList()) {
			dataOutputStream.writeLong(fileSize);
		}
		for (String name : getFileNameList()) {
			byte[] nameBuffer = name.getBytes("UTF-8");
			dataOutputStream.writeInt(nameBuffer.length);
			dataOutputStream.write(nameBuffer);
		}
		byte[] buffer = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		dataOutputStream.close();
		return buffer;
	}

	/**
	 * The add methods append to whichever list is current, including a list passed in through a
	 * setter.
	 */
	public void addNameString(String nameString) {
		this.getFileNameList().add(nameString);

	}

	public void addFileSize(long fileSize) {
		this.getFileSizeList().add(fileSize);

	}

	public void addHashString(String hashString) {
		this.getHashStringList().add(hashString);

	}

	@Override
	public String toString() {
		
		return super.toString();
	}

}
