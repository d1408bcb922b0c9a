/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a query, the terms of a text.
 */
package com.leuski.lucene.retrieval;

import java.util.List;

public class Query {
	private final List<String> mTerms;

	public Query(List<String> inTerms) {
		mTerms = List.copyOf(inTerms);
	}

	public List<String> getTerms() {
		return mTerms;
	}

	@Override
	public String toString() {
		return String.join(" ", mTerms);
	}
}
