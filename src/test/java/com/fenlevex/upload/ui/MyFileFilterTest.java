/*
 * Checks that MyFileFilter accepts any directory whatever its name, and files ending in an allowed
 * ending in any case. It also checks that it refuses a name that merely starts with one.
 */
package com.fenlevex.upload.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyFileFilterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void acceptsDirectoriesAndAllowedEndingsInAnyCase() throws Exception {
		MyFileFilter filter = new MyFileFilter("avi,mp4".split(","));
		assertTrue(filter.accept(folder.newFolder("clips.txt")));
		assertTrue(filter.accept(new File("Holiday.AVI")));
		assertTrue(filter.accept(new File("a.mp4")));
		assertFalse(filter.accept(new File("a.txt")));
		assertFalse(filter.accept(new File("avi.mov")));
	}
}
