/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a Lucene index reader.
 */
package com.leuski.lucene.index;

import org.apache.lucene.index.IndexReader;

public class XIndexReader {
	private final IndexReader mReader;

	public XIndexReader(IndexReader inReader) {
		mReader = inReader;
	}

	public int numDocs() {
		return mReader.numDocs();
	}
}
