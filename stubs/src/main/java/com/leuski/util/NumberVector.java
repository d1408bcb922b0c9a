/*
 * Replaces the com.leuski.util library (the author's own, not served): a vector of numbers.
 */
package com.leuski.util;

public abstract class NumberVector {

	public static class Float extends NumberVector {
		private final float[] mValues;

		public Float(float[] inValues) {
			mValues = inValues;
		}
	}
}
