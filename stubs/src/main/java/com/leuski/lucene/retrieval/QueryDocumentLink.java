/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a link between a query and a document, by their indexes; equal when both indexes are.
 */
package com.leuski.lucene.retrieval;

public class QueryDocumentLink {
	private final int mQueryID;
	private final int mDocumentID;

	public QueryDocumentLink(int inQueryID, int inDocumentID) {
		mQueryID = inQueryID;
		mDocumentID = inDocumentID;
	}

	public int getQueryID() {
		return mQueryID;
	}

	public int getDocumentID() {
		return mDocumentID;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof QueryDocumentLink && ((QueryDocumentLink) o).mQueryID == mQueryID && ((QueryDocumentLink) o).mDocumentID == mDocumentID;
	}

	@Override
	public int hashCode() {
		return 31 * mQueryID + mDocumentID;
	}

	@Override
	public String toString() {
		return mQueryID + "->" + mDocumentID;
	}
}
