/*
 * Replaces the com.leuski.lucene library (the author's own, not served): the weighting of each indexed field; the corpus indexes one field.
 */
package com.leuski.lucene.index.rm;

public class DocumentAffinityComputation {
	public Object getWeighting(String inFieldName) {
		return ParallelCorpus.FIELD.equals(inFieldName) ? new DocumentWeighting() : null;
	}
}
