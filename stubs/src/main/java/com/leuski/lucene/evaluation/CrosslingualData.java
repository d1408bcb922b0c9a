/*
 * Replaces the com.leuski.lucene library (the author's own, not served): query objects, document objects, and for each query the indexes of its linked documents.
 */
package com.leuski.lucene.evaluation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.leuski.lucene.retrieval.QueryDocumentLink;

public class CrosslingualData<Q, D, L extends QueryDocumentLink> {
	private final List<Q> mQueryObjects;
	private final List<D> mDocumentObjects;
	private final Map<Q, Set<Integer>> mQueryDocumentMap;

	/** The links name queries and documents by their index in the two lists. */
	public CrosslingualData(List<Q> inQueryObjects, List<D> inDocumentObjects, Collection<L> inLinks) {
		this(inQueryObjects, inDocumentObjects, new LinkedHashMap<Q, Set<Integer>>());
		for (L l : inLinks) {
			mQueryDocumentMap.computeIfAbsent(inQueryObjects.get(l.getQueryID()), q -> new TreeSet<Integer>()).add(l.getDocumentID());
		}
	}

	CrosslingualData(List<Q> inQueryObjects, List<D> inDocumentObjects, Map<Q, Set<Integer>> inQueryDocumentMap) {
		mQueryObjects = inQueryObjects;
		mDocumentObjects = inDocumentObjects;
		mQueryDocumentMap = inQueryDocumentMap;
	}

	public List<Q> getQueryObjects() {
		return mQueryObjects;
	}

	public List<D> getDocumentObjects() {
		return mDocumentObjects;
	}

	/** Each linked query with the indexes of its documents. */
	public Map<Q, Set<Integer>> getQueryDocumentMap() {
		return mQueryDocumentMap;
	}
}
