/*
 * Replaces the com.leuski.lucene library (the author's own, not served): computes the relevance model of a query in the answer space of one field.
 */
package com.leuski.lucene.index.rm;

import java.io.IOException;

public class DocumentWeighting {
	public LMInfo computeLM(CLWeightingContext<Integer> inContext, QueryModel inQueryModel) throws IOException {
		return new LMInfo(inContext.getSearcher().relevanceModel(inQueryModel));
	}
}
