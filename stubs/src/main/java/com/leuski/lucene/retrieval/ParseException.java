/*
 * Replaces the com.leuski.lucene library (the author's own, not served): text that cannot be made into a query or a document.
 */
package com.leuski.lucene.retrieval;

public class ParseException extends Exception {
	public ParseException(String inMessage) {
		super(inMessage);
	}
}
