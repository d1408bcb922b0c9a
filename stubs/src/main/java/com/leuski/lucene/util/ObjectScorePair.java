/*
 * Replaces the com.leuski.lucene library (the author's own, not served): an object paired with its score.
 */
package com.leuski.lucene.util;

public class ObjectScorePair<T> implements ScoredObject<T> {
	private final T mObject;
	private final double mScore;

	public ObjectScorePair(T inObject, double inScore) {
		mObject = inObject;
		mScore = inScore;
	}

	@Override
	public T getObject() {
		return mObject;
	}

	@Override
	public double getScore() {
		return mScore;
	}

	@Override
	public String toString() {
		return mObject + " (" + mScore + ")";
	}
}
