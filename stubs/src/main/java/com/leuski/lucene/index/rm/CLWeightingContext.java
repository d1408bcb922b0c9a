/*
 * Replaces the com.leuski.lucene library (the author's own, not served): what the answer language model of a query is computed from, a cross-lingual searcher.
 */
package com.leuski.lucene.index.rm;

import com.leuski.lucene.retrieval.CLRMSearcher;

public class CLWeightingContext<T> {
	private final CLRMSearcher<T> mSearcher;

	public CLWeightingContext(CLRMSearcher<T> inSearcher) {
		mSearcher = inSearcher;
	}

	public CLRMSearcher<T> getSearcher() {
		return mSearcher;
	}
}
