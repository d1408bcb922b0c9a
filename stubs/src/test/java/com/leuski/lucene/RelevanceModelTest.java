package com.leuski.lucene;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import com.leuski.lucene.evaluation.ClassifierTrainer;
import com.leuski.lucene.evaluation.CrosslingualData;
import com.leuski.lucene.evaluation.DataSetEntry;
import com.leuski.lucene.evaluation.EvaluationFramework;
import com.leuski.lucene.index.ObjectIndexer;
import com.leuski.lucene.index.rm.ParallelCorpus;
import com.leuski.lucene.retrieval.CLRMSearcher;
import com.leuski.lucene.retrieval.Classifier;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.retrieval.QueryDocumentLink;
import com.leuski.lucene.retrieval.RMSearcher;
import com.leuski.lucene.util.ScoredObject;

public class RelevanceModelTest {
	static final ObjectIndexer<String> WORDS = s -> Arrays.asList(s.toLowerCase().split("\\s+"));
	static final List<String> QUESTIONS = List.of("what is your name", "what are you called", "where do you live", "where is your home",
			"how old are you", "what is your age");
	static final List<String> ANSWERS = List.of("my name is anna", "i live in paris", "i am twenty years old");

	static CrosslingualData<String, String, QueryDocumentLink> data() {
		List<QueryDocumentLink> links = new ArrayList<QueryDocumentLink>();
		for (int q = 0; q < QUESTIONS.size(); q++) {
			links.add(new QueryDocumentLink(q, q / 2));
		}
		return new CrosslingualData<String, String, QueryDocumentLink>(QUESTIONS, ANSWERS, links);
	}

	static Classifier<Integer, RMSearcher> classifier(CrosslingualData<String, String, ?> data) throws Exception {
		return new Classifier<Integer, RMSearcher>(new CLRMSearcher<Integer>(ParallelCorpus.build(data, WORDS, WORDS)));
	}

	private static Query query(String text) throws Exception {
		return new Query(WORDS.terms(text));
	}

	@Test
	public void closeQuestionRanksItsLinkedAnswerFirst() throws Exception {
		Classifier<Integer, RMSearcher> c = classifier(data());
		List<ScoredObject<Integer>> result = c.search(query("tell me your name"));
		assertEquals(Integer.valueOf(0), result.get(0).getObject());
		assertTrue(result.get(0).getScore() > c.getThreshold());
		assertTrue(result.get(2).getScore() < c.getThreshold());
		assertEquals(Integer.valueOf(2), c.search(query("how old")).get(0).getObject());
		assertEquals(3, c.getSource().getDocumentReader().numDocs());
	}

	@Test
	public void unknownWordsGiveNoEvidence() throws Exception {
		CLRMSearcher<Integer> s = (CLRMSearcher<Integer>) classifier(data()).getSource();
		double[] weights = s.getQueryScores(s.getQueryModel(query("xyzzy plugh")));
		for (double w : weights) {
			assertEquals(1.0 / QUESTIONS.size(), w, 1e-9);
		}
		assertTrue(s.computeDocumentClarity(query("xyzzy")) < s.computeDocumentClarity(query("your name")));
		assertTrue(s.computeQueryClarity(query("xyzzy")) < s.computeQueryClarity(query("your name")));
	}

	@Test
	public void trainingKeepsOrImprovesTheScore() throws Exception {
		EvaluationFramework<Integer> framework = new EvaluationFramework<Integer>();
		Classifier<Integer, RMSearcher> c = classifier(data());
		c.setFeatures(new double[] {0.01, 0.01, 0.25});
		List<String> tests = List.of("your name please", "where is home", "what age");
		Collection<DataSetEntry<Integer>> entries = framework.makeDataSets(tests,
				java.util.Map.of("your name please", List.of(0), "where is home", List.of(1), "what age", List.of(2)), WORDS);
		EvaluationFramework.Evaluator evaluator = new EvaluationFramework.MultithreadedEvaluator(framework.getClassifierEvaluator());
		double before = evaluator.evaluate(c, entries);
		List<Double> progress = new ArrayList<Double>();
		ClassifierTrainer<Integer> trainer = new ClassifierTrainer<Integer>(c, entries, evaluator);
		trainer.setListener(new ClassifierTrainer.Listener() {
			@Override
			public <X> void noteTrainingProgress(ClassifierTrainer<X> inTrainer, com.leuski.lucene.util.ScoredValue inBestPoint) {
				progress.add(inBestPoint.getScore());
			}
		});
		trainer.train();
		double after = evaluator.evaluate(c, entries);
		assertTrue(after >= before);
		for (double p : progress) {
			assertTrue(p > before && p <= after);
		}
		assertEquals(0.25, c.getThreshold(), 0);
	}

	@Test
	public void splitIsReproducibleForASeed() {
		EvaluationFramework<Integer> framework = new EvaluationFramework<Integer>();
		CrosslingualData<String, String, QueryDocumentLink>[] a = framework.split(data(), 4, 57);
		CrosslingualData<String, String, QueryDocumentLink>[] b = framework.split(data(), 4, 57);
		assertEquals(a[0].getQueryObjects(), b[0].getQueryObjects());
		assertEquals(4, a[0].getQueryObjects().size());
		assertEquals(2, a[1].getQueryObjects().size());
		assertEquals(ANSWERS, a[1].getDocumentObjects());
		for (String q : a[1].getQueryObjects()) {
			assertEquals(java.util.Set.of(QUESTIONS.indexOf(q) / 2), a[1].getQueryDocumentMap().get(q));
		}
		assertNotEquals(a[0].getQueryObjects(), framework.split(data(), 4, 58)[0].getQueryObjects());
	}
}
