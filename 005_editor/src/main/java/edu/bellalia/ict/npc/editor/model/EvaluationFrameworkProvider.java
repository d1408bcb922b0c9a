package edu.bellalia.ict.npc.editor.model;

import com.leuski.lucene.evaluation.EvaluationFramework;
import com.leuski.util.ServiceFactory;

/**
 * Supplies the evaluation framework a classifier is trained with.
 */
public class EvaluationFrameworkProvider extends ServiceFactory.AbstractSingleServiceProvider<EvaluationFramework<Integer>> {
    @Override
    public EvaluationFramework<Integer> newInstance() {
        // Each call returns a new framework, so classifiers never share one.
        return new EvaluationFramework<Integer>();
    }
}
