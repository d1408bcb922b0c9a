/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a query-document link with a value; equality is that of the link.
 */
package com.leuski.lucene.retrieval;

public class QueryDocumentValueLink extends QueryDocumentLink {
	private final byte mValue;

	public QueryDocumentValueLink(int inQueryID, int inDocumentID, byte inValue) {
		super(inQueryID, inDocumentID);
		mValue = inValue;
	}

	public byte getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return super.toString() + " = " + mValue;
	}
}
