/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a searcher over a source searcher whose last feature is the acceptance threshold.
 */
package com.leuski.lucene.retrieval;

import java.io.IOException;
import java.util.List;

import com.leuski.lucene.index.rm.DocumentAffinityComputation;
import com.leuski.lucene.util.ScoredObject;

public class Classifier<T, S extends Searcher<T>> implements Searcher<T> {
	private final S mSource;

	public Classifier(S inSource) {
		mSource = inSource;
	}

	public S getSource() {
		return mSource;
	}

	@Override
	public double[] getFeatures() {
		return mSource.getFeatures();
	}

	@Override
	public void setFeatures(double[] inFeatures) {
		mSource.setFeatures(inFeatures);
	}

	@Override
	public List<ScoredObject<T>> search(Query inQuery) throws IOException {
		return mSource.search(inQuery);
	}

	public double getThreshold() {
		double[] f = getFeatures();
		return f.length == 0 ? 0 : f[f.length - 1];
	}

	/** The answer language models of a cross-lingual source, or null. */
	public DocumentAffinityComputation getDocumentAffinityComputation() {
		return mSource instanceof CLRMSearcher ? new DocumentAffinityComputation() : null;
	}
}
