/*
 * Queues training jobs on one daemon worker thread, so jobs run one at a time in the order they
 * were submitted. For each session in turn, a job makes a trainer from the model's current
 * configuration, trains that session's classifier and stores the resulting features as the
 * session's parameters. A failure is logged, and the job goes on to the next session.
 */
package edu.bellalia.ict.npc.server;

import com.leuski.af.Application;

import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.SearcherSession;
import edu.bellalia.ict.npc.editor.model.classifier.EditorClassifier;
import edu.bellalia.ict.npc.editor.model.classifier.EditorClassifierTrainer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Trains the classifiers of searcher sessions in the background, one session after another, and
 * keeps the trained features as the sessions' parameters.
 */
public class ClassifierTrainerController {
	private final EditorModel mModel;
	/**
	 * A daemon thread does not keep the JVM running, so shutdown is how queued work gets a chance
	 * to finish.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "classifier trainer");
		t.setDaemon(true);
		return t;
	});

	public ClassifierTrainerController(EditorModel inModel) {
		mModel = inModel;
	}

	@SuppressWarnings("unchecked")
	public Future<?> startTraining(List<SearcherSession> inSessions) {
		// Copies the list, so later changes by the caller do not alter the sessions this job
		// trains.
		List<SearcherSession> sessions = new ArrayList<SearcherSession>(inSessions);
		return mExecutor.submit(() -> {
			for (SearcherSession ss : sessions) {
				try {
					EditorClassifier classifier = mModel.getClassifier(ss);
					EditorClassifierTrainer<EditorClassifier> trainer = mModel.getClassifierProvider().newTrainer(mModel.makeClassifierConfig());
					trainer.train(classifier);
					ss.setParameters(classifier.getFeatures());
				} catch (Exception ex) {
					Application.logThrowable(ex);
				}
			}
		});
	}

	/**
	 * Finishes the training started, then stops.
	 */
	public void shutdown() {
		mExecutor.shutdown();
		try {
			// Waits at most one minute; work still running after that is left to the daemon
			// thread.
			mExecutor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
