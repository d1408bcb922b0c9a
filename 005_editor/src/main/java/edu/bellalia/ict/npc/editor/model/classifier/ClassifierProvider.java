/*
 * Base for providers that build classifiers and trainers from a ClassifierConfig; the no-argument
 * creation path throws, so instances come only from the config-taking methods.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.util.ServiceFactory;

public abstract class ClassifierProvider
extends ServiceFactory.AbstractSingleServiceProvider<EditorClassifier> {

    public ClassifierProvider() {
    }

    @Override
    public EditorClassifier newInstance() throws InstantiationException {
        throw new UnsupportedOperationException();
    }

    public abstract EditorClassifier newInstance(
            ClassifierConfig inConfig)
                throws InstantiationException;

    public abstract EditorClassifierTrainer newTrainer(
            ClassifierConfig inConfig)
                throws InstantiationException;

}
