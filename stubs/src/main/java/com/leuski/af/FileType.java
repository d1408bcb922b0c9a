/*
 * Replaces the com.leuski.af library (the author's own, not served): a document file format, with
 * its role and extension; it also serves as a file chooser filter.
 */
package com.leuski.af;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class FileType extends FileFilter {

	public enum Role {
		EDITOR, VIEWER
	}

	private final Role mRole;
	private final String mExtension;

	public FileType(Role inRole, String inExtension) {
		mRole = inRole;
		mExtension = inExtension;
	}

	public Role getRole() {
		return mRole;
	}

	@Override
	public String getDescription() {
		return mExtension + " files";
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith("." + mExtension.toLowerCase());
	}

	public String appendExtension(String inName) {
		return inName.toLowerCase().endsWith("." + mExtension.toLowerCase()) ? inName : inName + "." + mExtension;
	}

	/** The chosen files, with each chosen folder replaced by the files in it that the filter accepts. */
	public static File[] expandFileChooserSelectedFiles(File[] inFiles, FileFilter inFilter) {
		List<File> files = new ArrayList<File>();
		for (File f : inFiles) {
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				if (children != null) {
					for (File c : expandFileChooserSelectedFiles(children, inFilter)) {
						files.add(c);
					}
				}
			} else if (inFilter == null || inFilter.accept(f)) {
				files.add(f);
			}
		}
		return files.toArray(new File[0]);
	}
}
