/*
 * Replaces the com.leuski.lucene library (the author's own, not served): turns an object into the terms that index it and that query with it.
 */
package com.leuski.lucene.index;

import java.util.List;

import com.leuski.lucene.retrieval.ParseException;

public interface ObjectIndexer<T> {
	List<String> terms(T inObject) throws ParseException;
}
