/*
 * Replaces the com.leuski.lucene library (the author's own, not served): ranks objects for a query; its features are the parameters of the ranking.
 */
package com.leuski.lucene.retrieval;

import java.io.IOException;
import java.util.List;

import com.leuski.lucene.util.ScoredObject;

public interface Searcher<T> {
	double[] getFeatures();

	void setFeatures(double[] inFeatures);

	List<ScoredObject<T>> search(Query inQuery) throws IOException;
}
