/*
 * Replaces the com.leuski.lucene library (the author's own, not served): splits data into a training and a held-out part, makes test sets, and evaluates a searcher
 * by the mean reciprocal rank of the first right answer.
 */
package com.leuski.lucene.evaluation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.leuski.lucene.index.ObjectIndexer;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.retrieval.QueryDocumentLink;
import com.leuski.lucene.retrieval.Searcher;
import com.leuski.lucene.util.ScoredObject;

public class EvaluationFramework<T> {

	/** Scores a searcher on test entries; the score of a set is the mean of its entries'. */
	public interface Evaluator {
		<T> double score(Searcher<T> inSearcher, DataSetEntry<T> inEntry) throws IOException;

		default <T> double evaluate(Searcher<T> inSearcher, Collection<DataSetEntry<T>> inEntries) throws IOException {
			double sum = 0;
			for (DataSetEntry<T> e : inEntries) {
				sum += score(inSearcher, e);
			}
			return inEntries.isEmpty() ? 0 : sum / inEntries.size();
		}
	}

	/** Scores the entries in parallel. */
	public static class MultithreadedEvaluator implements Evaluator {
		private final Evaluator mEvaluator;

		public MultithreadedEvaluator(Evaluator inEvaluator) {
			mEvaluator = inEvaluator;
		}

		@Override
		public <T> double score(Searcher<T> inSearcher, DataSetEntry<T> inEntry) throws IOException {
			return mEvaluator.score(inSearcher, inEntry);
		}

		@Override
		public <T> double evaluate(Searcher<T> inSearcher, Collection<DataSetEntry<T>> inEntries) throws IOException {
			try {
				return inEntries.parallelStream().mapToDouble(e -> {
					try {
						return score(inSearcher, e);
					} catch (IOException ex) {
						throw new UncheckedIOException(ex);
					}
				}).average().orElse(0);
			} catch (UncheckedIOException ex) {
				throw ex.getCause();
			}
		}
	}

	/** The reciprocal rank of the first right answer, 0 when none is found. */
	public Evaluator getClassifierEvaluator() {
		return new Evaluator() {
			@Override
			public <X> double score(Searcher<X> inSearcher, DataSetEntry<X> inEntry) throws IOException {
				List<ScoredObject<X>> result = inSearcher.search(inEntry.getQuery());
				for (int i = 0; i < result.size(); i++) {
					if (inEntry.getRelevant().contains(result.get(i).getObject())) {
						return 1.0 / (i + 1);
					}
				}
				return 0;
			}
		};
	}

	/**
	 * Shuffles the queries with the seed: the first inTrainSize of them (at least one, and one
	 * fewer than all) make part 0, the rest part 1; both keep all documents.
	 */
	@SuppressWarnings("unchecked")
	public <Q, D, L extends QueryDocumentLink> CrosslingualData<Q, D, L>[] split(CrosslingualData<Q, D, L> inData, int inTrainSize, int inSeed) {
		List<Q> queries = new ArrayList<Q>(inData.getQueryObjects());
		Collections.shuffle(queries, new Random(inSeed));
		int n = Math.max(1, Math.min(inTrainSize, queries.size() - 1));
		CrosslingualData<Q, D, L>[] parts = new CrosslingualData[2];
		parts[0] = part(inData, queries.subList(0, Math.min(n, queries.size())));
		parts[1] = part(inData, queries.subList(Math.min(n, queries.size()), queries.size()));
		return parts;
	}

	private static <Q, D, L extends QueryDocumentLink> CrosslingualData<Q, D, L> part(CrosslingualData<Q, D, L> inData, List<Q> inQueries) {
		Map<Q, Set<Integer>> links = new LinkedHashMap<Q, Set<Integer>>();
		for (Q q : inQueries) {
			if (inData.getQueryDocumentMap().containsKey(q)) {
				links.put(q, inData.getQueryDocumentMap().get(q));
			}
		}
		return new CrosslingualData<Q, D, L>(new ArrayList<Q>(inQueries), inData.getDocumentObjects(), links);
	}

	/** An entry for each query that has right answers, with the query made from its terms. */
	public <Q> Collection<DataSetEntry<T>> makeDataSets(List<? extends Q> inQueries, Map<? extends Q, ? extends Collection<T>> inRelevant,
			ObjectIndexer<? super Q> inIndexer) throws ParseException {
		List<DataSetEntry<T>> entries = new ArrayList<DataSetEntry<T>>();
		for (Q q : inQueries) {
			Collection<T> relevant = inRelevant.get(q);
			if (relevant != null && !relevant.isEmpty()) {
				entries.add(new DataSetEntry<T>(new Query(inIndexer.terms(q)), new HashSet<T>(relevant)));
			}
		}
		return entries;
	}
}
