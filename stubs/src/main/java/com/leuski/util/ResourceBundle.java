/*
 * Replaces the com.leuski.util library (the author's own, not served): a resource bundle whose
 * strings are formatted with MessageFormat.
 */
package com.leuski.util;

import java.text.MessageFormat;

public class ResourceBundle {
	private final java.util.ResourceBundle mBundle;

	public ResourceBundle(java.util.ResourceBundle inBundle) {
		mBundle = inBundle;
	}

	public ResourceBundle(String inBaseName) {
		this(java.util.ResourceBundle.getBundle(inBaseName));
	}

	public String getString(String key) {
		return mBundle.getString(key);
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}
}
