/*
 * Builds the relevance-model classifier from a ClassifierConfig. It indexes the config's data into
 * a parallel corpus of questions and answers only when the config does not already hold one, then
 * stores that corpus back in the config so later instances reuse it. Training is handed to
 * DefaultTrainer over the same config.
 */
package edu.bellalia.ict.npc.editor.model.classifier.cl;

import com.leuski.lucene.index.rm.ParallelCorpus;
import com.leuski.lucene.retrieval.CLRMSearcher;
import com.leuski.lucene.retrieval.ParseException;

import edu.bellalia.ict.npc.editor.model.classifier.ClassifierConfig;
import edu.bellalia.ict.npc.editor.model.classifier.ClassifierProvider;
import edu.bellalia.ict.npc.editor.model.classifier.DefaultTrainer;
import edu.bellalia.ict.npc.editor.model.classifier.EditorClassifier;
import edu.bellalia.ict.npc.editor.model.classifier.EditorClassifierTrainer;
import edu.bellalia.ict.npc.editor.model.classifier.RMEditorClassifier;

import java.io.IOException;

/**
 * The cross-lingual relevance-model classifier: an RMEditorClassifier over a CLRMSearcher on the
 * indexed questions, answers and links of the configuration, trained by DefaultTrainer.
 */
public class Provider extends ClassifierProvider {

    @Override
    public EditorClassifier newInstance(ClassifierConfig inConfig) throws InstantiationException {
        try {
            // This changes the config. The indexers present on the first call decide the corpus
            // used by every later classifier built from that config.
            if (inConfig.getIndexedParallelCorpus() == null) {
                inConfig.setIndexedParallelCorpus(ParallelCorpus.build(inConfig.getData(), inConfig.getQuestionIndexer(), inConfig.getAnswerIndexer()));
            }
            return new RMEditorClassifier(new CLRMSearcher<Integer>(inConfig.getIndexedParallelCorpus()));
        } catch (IOException | ParseException ex) {
            // InstantiationException takes only a message, so the I/O or parse failure is attached
            // with initCause and the result is cast back.
            throw (InstantiationException) new InstantiationException(ex.getMessage()).initCause(ex);
        }
    }

    @Override
    public EditorClassifierTrainer newTrainer(ClassifierConfig inConfig) {
        return new DefaultTrainer<RMEditorClassifier>(inConfig);
    }

    @Override
    public String toString() {
        return "Relevance model";
    }
}
