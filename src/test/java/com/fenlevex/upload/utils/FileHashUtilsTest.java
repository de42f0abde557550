/*
 * Checks FileHashUtils.getHash on files written to a temporary folder. A 1000-byte file gives 16
 * bytes that change when one byte changes. Zero-filled files of 2048 and 2050 bytes hash
 * differently.
 */
package com.fenlevex.upload.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHashUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] hashOf(byte[] data) throws IOException {
		// Each call writes a new temporary file, so successive hashes never read the same file.
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return FileHashUtils.getHash(file);
	}

	@Test
	public void smallFileHashChangesWithAnyByte() throws Exception {
		byte[] data = new byte[1000];
		byte[] hash = hashOf(data);
		assertEquals(16, hash.length);
		data[100] = 1;
		assertFalse(Arrays.equals(hash, hashOf(data)));
	}

	@Test
	public void largeFileHashChangesWithItsSize() throws Exception {
		assertFalse(Arrays.equals(hashOf(new byte[2048]), hashOf(new byte[2050])));
	}
}
