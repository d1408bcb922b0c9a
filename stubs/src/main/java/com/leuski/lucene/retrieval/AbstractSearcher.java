/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a searcher that keeps its features.
 */
package com.leuski.lucene.retrieval;

public abstract class AbstractSearcher<T> implements Searcher<T> {
	private double[] mFeatures = new double[0];

	@Override
	public double[] getFeatures() {
		return mFeatures.clone();
	}

	@Override
	public void setFeatures(double[] inFeatures) {
		mFeatures = inFeatures.clone();
	}
}
