/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a relevance-model searcher. Its features are the smoothing weights of the question and the
 * answer models, then the acceptance threshold.
 */
package com.leuski.lucene.retrieval;

import java.io.IOException;

import com.leuski.lucene.index.XIndexReader;
import com.leuski.lucene.index.rm.QueryModel;

public abstract class RMSearcher extends AbstractSearcher<Integer> {

	protected RMSearcher() {
		setFeatures(new double[] {0.5, 0.5, 0.0});
	}

	public abstract double computeDocumentClarity(Query inQuery) throws IOException;

	public abstract double computeQueryClarity(Query inQuery) throws IOException;

	public abstract XIndexReader getDocumentReader();

	public QueryModel getQueryModel(Query inQuery) throws IOException {
		return new QueryModel(inQuery);
	}
}
