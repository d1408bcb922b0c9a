/*
 * Replaces the com.leuski.lucene library (the author's own, not served): the model of a query, the count of each of its terms.
 */
package com.leuski.lucene.index.rm;

import java.util.HashMap;
import java.util.Map;

import com.leuski.lucene.retrieval.Query;

public class QueryModel {
	private final Map<String, Double> mTerms = new HashMap<String, Double>();

	public QueryModel(Query inQuery) {
		for (String t : inQuery.getTerms()) {
			mTerms.merge(t, 1.0, Double::sum);
		}
	}

	public Map<String, Double> getTerms() {
		return mTerms;
	}
}
