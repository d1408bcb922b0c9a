/*
 * Replaces the com.leuski.lucene library (the author's own, not served): a language model, the probability of each term.
 */
package com.leuski.lucene.index.rm;

import java.util.Collections;
import java.util.Map;

public class LMInfo {
	private final Map<String, Double> mProbabilities;

	public LMInfo(Map<String, Double> inProbabilities) {
		mProbabilities = Collections.unmodifiableMap(inProbabilities);
	}
}
