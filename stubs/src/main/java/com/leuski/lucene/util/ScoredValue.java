/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a point of a training run (the feature values) with its evaluation score.
 */
package com.leuski.lucene.util;

public class ScoredValue {
	private final double[] mValue;
	private final double mScore;

	public ScoredValue(double[] inValue, double inScore) {
		mValue = inValue.clone();
		mScore = inScore;
	}

	public double[] getValue() {
		return mValue.clone();
	}

	public double getScore() {
		return mScore;
	}
}
