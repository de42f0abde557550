/*
 * Limits the Swing file chooser to files whose names end with one of the given suffixes, ignoring
 * case, and always shows directories so the user can browse into them.
 */
package com.fenlevex.upload.ui;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter {
	private String[] allowTypes;

	public MyFileFilter(String[] allowTypes) {
		this.allowTypes = allowTypes;

	}

	@Override
	public boolean accept(File pathname) {
		if (pathname.isDirectory()) {
			return true;
		}
		int count = 0;
		for (String type : allowTypes) {
			String fileName = pathname.getName().toUpperCase();
			// No dot is required, so the type "mp4" accepts "clip.MP4" and any other name ending
			// in those letters.
			if (fileName.endsWith(type.toUpperCase())) {

				count++;
			}
		}
		if (count != 0) {
			return true;
		}
		return false;
	}

	public String[] getAllowTypes() {
		return allowTypes;
	}

	public void setAllowTypes(String[] allowTypes) {
		this.allowTypes = allowTypes;
	}

	@Override
	public String getDescription() {
		return Arrays.toString(allowTypes);
	}

}
