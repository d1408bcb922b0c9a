/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a test query with the objects that are right answers to it.
 */
package com.leuski.lucene.evaluation;

import java.util.Set;

import com.leuski.lucene.retrieval.Query;

public class DataSetEntry<T> {
	private final Query mQuery;
	private final Set<T> mRelevant;

	public DataSetEntry(Query inQuery, Set<T> inRelevant) {
		mQuery = inQuery;
		mRelevant = inRelevant;
	}

	public Query getQuery() {
		return mQuery;
	}

	public Set<T> getRelevant() {
		return mRelevant;
	}
}
