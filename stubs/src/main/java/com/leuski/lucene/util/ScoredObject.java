/*
 * Replaces the com.leuski.lucene library (the author's own, not served): an object with a score.
 */
package com.leuski.lucene.util;

public interface ScoredObject<T> {
	T getObject();

	double getScore();
}
