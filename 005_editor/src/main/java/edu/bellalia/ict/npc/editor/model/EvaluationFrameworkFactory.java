/*
 * Gives out one process-wide ServiceFactory for evaluation framework providers, created on first
 * request. defaultFactory is synchronized, so concurrent first calls still create a single
 * instance.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.util.ServiceFactory;

/**
 * Looks up the evaluation framework providers (META-INF/services).
 */
public class EvaluationFrameworkFactory extends ServiceFactory<EvaluationFrameworkProvider> {
    private static EvaluationFrameworkFactory sFactory;

    public static synchronized EvaluationFrameworkFactory defaultFactory() {
        if (sFactory == null) {
            sFactory = new EvaluationFrameworkFactory();
        }
        return sFactory;
    }

    public EvaluationFrameworkFactory() {
        super(EvaluationFrameworkProvider.class);
    }
}
