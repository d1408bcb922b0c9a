/*
 * Replaces the com.leuski.lucene library (the author's own, not served): the cross-lingual relevance-model searcher. A query scores each training question by the
 * likelihood of its terms under the question's smoothed model (the scores, normalised, weight the
 * questions); the answers linked to the weighted questions make the relevance model; each answer
 * scores sum_w R(w) log(P(w|answer, smoothed) / P(w|answers)), so an answer that explains the
 * relevance model better than the collection scores above 0. Clarity is the KL divergence of the
 * relevance model from the collection model.
 */
package com.leuski.lucene.retrieval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.leuski.lucene.index.XIndexReader;
import com.leuski.lucene.index.rm.CLWeightingContext;
import com.leuski.lucene.index.rm.ParallelCorpus;
import com.leuski.lucene.index.rm.QueryModel;
import com.leuski.lucene.util.ObjectScorePair;
import com.leuski.lucene.util.ScoredObject;

public class CLRMSearcher<T> extends RMSearcher {
	private final ParallelCorpus<T, T> mCorpus;
	private final List<List<Integer>> mLinked = new ArrayList<List<Integer>>();

	public CLRMSearcher(ParallelCorpus<T, T> inCorpus) {
		mCorpus = inCorpus;
		for (int q = 0; q < inCorpus.getQueryStatistics().lengths.length; q++) {
			mLinked.add(new ArrayList<Integer>());
		}
		for (QueryDocumentLink l : inCorpus.getQueryDocumentLinks()) {
			mLinked.get(l.getQueryID()).add(l.getDocumentID());
		}
	}

	public ParallelCorpus<T, T> getParallelCorpus() {
		return mCorpus;
	}

	@Override
	public XIndexReader getDocumentReader() {
		return mCorpus.getDocumentIndexReader();
	}

	public CLWeightingContext<T> getDocumentContext() {
		return new CLWeightingContext<T>(this);
	}

	private double weight(int inFeature) {
		return Math.min(0.99, Math.max(0.01, getFeatures()[inFeature]));
	}

	/** The normalised likelihood of the query under each question's smoothed model. */
	public double[] getQueryScores(QueryModel inQueryModel) throws IOException {
		ParallelCorpus.Statistics s = mCorpus.getQueryStatistics();
		double lambda = weight(0);
		double[] log = new double[s.lengths.length];
		double max = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < log.length; j++) {
			for (Map.Entry<String, Double> e : inQueryModel.getTerms().entrySet()) {
				double pc = s.collectionProbability(e.getKey());
				if (pc > 0) {
					double pd = s.lengths[j] == 0 ? 0 : s.documents.get(j).getOrDefault(e.getKey(), 0) / (double) s.lengths[j];
					log[j] += e.getValue() * Math.log(lambda * pd + (1 - lambda) * pc);
				}
			}
			max = Math.max(max, log[j]);
		}
		double sum = 0;
		for (int j = 0; j < log.length; j++) {
			log[j] = Math.exp(log[j] - max);
			sum += log[j];
		}
		for (int j = 0; j < log.length; j++) {
			log[j] /= sum;
		}
		return log;
	}

	private static Map<String, Double> model(ParallelCorpus.Statistics s, List<Double> weights, List<Integer> docs) {
		Map<String, Double> m = new HashMap<String, Double>();
		for (int i = 0; i < docs.size(); i++) {
			int d = docs.get(i);
			for (Map.Entry<String, Integer> e : s.documents.get(d).entrySet()) {
				m.merge(e.getKey(), weights.get(i) * e.getValue() / s.lengths[d], Double::sum);
			}
		}
		return m;
	}

	/** The answer-side relevance model: the linked answers weighted by the question scores. */
	public Map<String, Double> relevanceModel(QueryModel inQueryModel) throws IOException {
		double[] pi = getQueryScores(inQueryModel);
		List<Double> weights = new ArrayList<Double>();
		List<Integer> docs = new ArrayList<Integer>();
		for (int j = 0; j < pi.length; j++) {
			for (Integer d : mLinked.get(j)) {
				if (mCorpus.getDocumentStatistics().lengths[d] > 0) {
					weights.add(pi[j] / mLinked.get(j).size());
					docs.add(d);
				}
			}
		}
		return normalised(model(mCorpus.getDocumentStatistics(), weights, docs));
	}

	private static Map<String, Double> normalised(Map<String, Double> m) {
		double sum = m.values().stream().mapToDouble(Double::doubleValue).sum();
		m.replaceAll((k, v) -> v / sum);
		return m;
	}

	public double[] getDocumentScores(QueryModel inQueryModel) throws IOException {
		ParallelCorpus.Statistics s = mCorpus.getDocumentStatistics();
		Map<String, Double> r = relevanceModel(inQueryModel);
		double mu = weight(1);
		double[] scores = new double[s.lengths.length];
		for (int d = 0; d < scores.length; d++) {
			for (Map.Entry<String, Double> e : r.entrySet()) {
				double pc = s.collectionProbability(e.getKey());
				double pd = s.lengths[d] == 0 ? 0 : s.documents.get(d).getOrDefault(e.getKey(), 0) / (double) s.lengths[d];
				scores[d] += e.getValue() * Math.log((mu * pd + (1 - mu) * pc) / pc);
			}
		}
		return scores;
	}

	@Override
	public List<ScoredObject<Integer>> search(Query inQuery) throws IOException {
		double[] scores = getDocumentScores(getQueryModel(inQuery));
		List<ScoredObject<Integer>> result = new ArrayList<ScoredObject<Integer>>();
		for (int d = 0; d < scores.length; d++) {
			result.add(new ObjectScorePair<Integer>(d, scores[d]));
		}
		result.sort((a, b) -> Double.compare(b.getScore(), a.getScore()));
		return result;
	}

	private static double clarity(Map<String, Double> inModel, ParallelCorpus.Statistics inCollection) {
		double kl = 0;
		for (Map.Entry<String, Double> e : inModel.entrySet()) {
			if (e.getValue() > 0) {
				kl += e.getValue() * Math.log(e.getValue() / inCollection.collectionProbability(e.getKey()));
			}
		}
		return kl;
	}

	@Override
	public double computeDocumentClarity(Query inQuery) throws IOException {
		return clarity(relevanceModel(getQueryModel(inQuery)), mCorpus.getDocumentStatistics());
	}

	@Override
	public double computeQueryClarity(Query inQuery) throws IOException {
		double[] pi = getQueryScores(getQueryModel(inQuery));
		List<Double> weights = new ArrayList<Double>();
		List<Integer> docs = new ArrayList<Integer>();
		for (int j = 0; j < pi.length; j++) {
			if (mCorpus.getQueryStatistics().lengths[j] > 0) {
				weights.add(pi[j]);
				docs.add(j);
			}
		}
		return clarity(normalised(model(mCorpus.getQueryStatistics(), weights, docs)), mCorpus.getQueryStatistics());
	}
}
