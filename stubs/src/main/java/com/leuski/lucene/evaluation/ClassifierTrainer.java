/*
 * Replaces the com.leuski.lucene library (the author's own, not served): tunes the features of a searcher, all but the last one (the acceptance threshold), to the
 * best evaluation on a data set, reporting each better point to its listener.
 */
package com.leuski.lucene.evaluation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.ToDoubleFunction;

import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

import com.leuski.lucene.retrieval.Searcher;
import com.leuski.lucene.util.ScoredValue;

public class ClassifierTrainer<C> {

	public interface Listener {
		<C> void noteTrainingProgress(ClassifierTrainer<C> inTrainer, ScoredValue inBestPoint);
	}

	/** Finds a point where the objective is largest. */
	public interface Optimizer {
		void maximize(ToDoubleFunction<double[]> inObjective, double[] inStart);
	}

	/** Nelder-Mead simplex search of commons-math3, 60 evaluations at most. */
	public static class CommonsOptimizer implements Optimizer {
		@Override
		public void maximize(ToDoubleFunction<double[]> inObjective, double[] inStart) {
			if (inStart.length == 0) {
				return;
			}
			try {
				new SimplexOptimizer(1e-4, 1e-6).optimize(new MaxEval(60), new ObjectiveFunction(inObjective::applyAsDouble), GoalType.MAXIMIZE,
						new InitialGuess(inStart), new NelderMeadSimplex(inStart.length, 0.2));
			} catch (org.apache.commons.math3.exception.TooManyEvaluationsException ex) {
				// the best point seen so far stands
			}
		}
	}

	private final Searcher<C> mSearcher;
	private final Collection<DataSetEntry<C>> mData;
	private final EvaluationFramework.Evaluator mEvaluator;
	private Optimizer mOptimizer = new CommonsOptimizer();
	private Listener mListener;

	public ClassifierTrainer(Searcher<C> inSearcher, Collection<DataSetEntry<C>> inData, EvaluationFramework.Evaluator inEvaluator) {
		mSearcher = inSearcher;
		mData = inData;
		mEvaluator = inEvaluator;
	}

	public void setOptimizer(Optimizer inOptimizer) {
		mOptimizer = inOptimizer;
	}

	public void setListener(Listener inListener) {
		mListener = inListener;
	}

	/** Leaves the searcher with the best features found, which are at least as good as its own. */
	public void train() throws IOException {
		double[] start = mSearcher.getFeatures();
		double[][] best = {start.clone()};
		double[] bestScore = {mEvaluator.evaluate(mSearcher, mData)};
		try {
			mOptimizer.maximize(x -> {
				double[] f = start.clone();
				System.arraycopy(x, 0, f, 0, x.length);
				mSearcher.setFeatures(f);
				try {
					double score = mEvaluator.evaluate(mSearcher, mData);
					if (score > bestScore[0]) {
						bestScore[0] = score;
						best[0] = f;
						if (mListener != null) {
							mListener.noteTrainingProgress(this, new ScoredValue(f, score));
						}
					}
					return score;
				} catch (IOException ex) {
					throw new UncheckedIOException(ex);
				}
			}, Arrays.copyOf(start, Math.max(0, start.length - 1)));
		} catch (UncheckedIOException ex) {
			throw ex.getCause();
		} finally {
			mSearcher.setFeatures(best[0]);
		}
	}
}
