/*
 * Replaces the com.leuski.util library (the author's own, not served): small static helpers.
 */
package com.leuski.util;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public final class Misc {
	private Misc() {
	}

	/** Null-safe equality. */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static String uniqueID() {
		return UUID.randomUUID().toString();
	}

	public static IOException makeIOException(Throwable cause) {
		return cause instanceof IOException ? (IOException) cause : new IOException(cause.getMessage(), cause);
	}

	public static IOException makeIOException(String message, Throwable cause) {
		return new IOException(message, cause);
	}

	/** Parses each element's text as a number: "0.5", "1", "2" give 0.5, 1.0, 2.0. */
	public static double[] objectArray2DoubleArray(Object[] values) {
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Double.parseDouble(values[i].toString().trim());
		}
		return result;
	}

	/** Joins the values with the separator; a non-null format is applied to each value. */
	public static String doubleArray2String(double[] values, String separator, String format) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(separator);
			}
			b.append(format == null ? String.valueOf(values[i]) : String.format(format, values[i]));
		}
		return b.toString();
	}

	public static boolean nonEmptyString(String s) {
		return s != null && s.length() > 0;
	}
}
