/*
 * Runs link estimation for a document on one daemon worker thread. Each run scores every answer
 * first for the document's test question and then for each question, stores those scores in the
 * model, and records each question's clarity against the answers and against the questions. A
 * listener on the document's test question starts a run when the model keeps link estimates
 * updated. Progress goes to a bounded range model whose maximum is the number of questions plus
 * one, and the model is flagged as updating while a run is under way.
 */
package edu.bellalia.ict.npc.server;

import com.leuski.af.Application;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.SearcherSession;
import edu.bellalia.ict.npc.editor.model.classifier.EditorClassifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultBoundedRangeModel;

/**
 * Estimates in the background the score of every answer for the test question and for each
 * question, and each question's clarity, with the classifier of the document's estimation searcher session; the progress is in
 * its range model. While the model keeps link estimates updated, a new test question starts it.
 */
public class LinkValueEstimator {
	private final NPCDocument mDocument;
	private final DefaultBoundedRangeModel mEstimatorModel = new DefaultBoundedRangeModel();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "link value estimator");
		t.setDaemon(true);
		return t;
	});

	public LinkValueEstimator(NPCDocument inDocument) {
		mDocument = inDocument;
		// The listener fires on every change of the test question but only queues a run when a
		// model exists and keeps its estimates updated; runs wait for each other on the single
		// thread.
		inDocument.addPropertyChangeListener(NPCDocument.kPropertyTestQuestion, e -> {
			if (mDocument.getModel() != null && mDocument.getModel().isKeepingLinkEstimatesUpdated()) {
				estimate();
			}
		});
	}

	public DefaultBoundedRangeModel getEstimatorModel() {
		return mEstimatorModel;
	}

	public Future<?> estimate() {
		return mExecutor.submit(() -> {
			try {
				EditorModel model = mDocument.getModel();
				SearcherSession ss = mDocument.getEstimationSearcherSession();
				// With no model or no estimation session, the run ends quietly and leaves the
				// range and the updating flag as they were.
				if (model == null || ss == null) {
					return;
				}
				// Copies the questions, so changes to the model's list during the run do not
				// disturb the loop.
				List<EditorUtterance> questions = new ArrayList<EditorUtterance>(model.getQuestions().getUtterances());
				// The maximum is the number of questions plus one. With 6 questions the loop steps
				// the value from 1 to 6, and the final step sets it to 7.
				mEstimatorModel.setRangeProperties(0, 0, 0, questions.size() + 1, false);
				model.setUpdatingLinkEstimates(true);
				// The test question's scores are stored under a null question.
				model.setLinkValueEstimations(null, scores(model, mDocument.getTestQuestion(), ss));
				EditorClassifier classifier = model.getClassifier(ss);
				for (EditorUtterance q : questions) {
					mEstimatorModel.setValue(mEstimatorModel.getValue() + 1);
					model.setLinkValueEstimations(q, scores(model, q, ss));
					Query query = model.queryFor(q);
					q.getEstimations().setClarityRelativeToAnswers((float) classifier.computeDocumentClarity(query));
					q.getEstimations().setClarityRelativeToQuestions((float) classifier.computeQueryClarity(query));
				}
				mEstimatorModel.setValue(mEstimatorModel.getMaximum());
				model.setUpdatingLinkEstimates(false);
			} catch (Exception ex) {
				Application.logThrowable(ex);
			}
		});
	}

	/**
	 * Asks the model for the answers to the question, from the session's sender to its addressee,
	 * and maps each answer to its score as a float.
	 */
	private static Map<EditorUtterance, Float> scores(EditorModel inModel, Utterance inQuestion, SearcherSession inSession) throws Exception {
		Map<EditorUtterance, Float> scores = new HashMap<EditorUtterance, Float>();
		for (ScoredObject<EditorUtterance> s : inModel.answersFor(inQuestion, inSession.getSender(), inSession.getAddressee(), false)) {
			scores.put(s.getObject(), (float) s.getScore());
		}
		return scores;
	}

	/**
	 * Lets the estimation under way end, then stops.
	 */
	public void shutdown() {
		mExecutor.shutdown();
		try {
			mExecutor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
