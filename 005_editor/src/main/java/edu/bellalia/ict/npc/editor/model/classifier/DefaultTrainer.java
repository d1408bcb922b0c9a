/*
 * Tunes the feature vector of a given classifier by training a separate classifier on part of the
 * configured data. doTrain splits the data, builds a fresh classifier from a cloned config holding
 * only the training part, seeds it with the caller's features, builds evaluation sets from the
 * held-out part's questions and links, and runs an optimizer over them. Progress goes to the
 * delegate if one is set, and the tuned features, after adjusting the last entry, are written back
 * to the caller's classifier.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.evaluation.ClassifierTrainer;
import com.leuski.lucene.evaluation.CrosslingualData;
import com.leuski.lucene.evaluation.DataSetEntry;
import com.leuski.lucene.evaluation.EvaluationFramework;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.lucene.retrieval.QueryDocumentLink;
import com.leuski.lucene.retrieval.Searcher;
import com.leuski.lucene.util.ScoredValue;

import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.SearcherSession;
import edu.bellalia.ict.npc.editor.model.SearcherSessionBuilder;

import java.io.IOException;
import java.util.Collection;

public class DefaultTrainer<C extends RMEditorClassifier>
extends AbstractClassifierTrainer<C> {

    private ClassifierConfig mClassifierConfig;

    public DefaultTrainer(ClassifierConfig inClassifierConfig) {
        mClassifierConfig = inClassifierConfig;
    }

    private void doTrain(final C inClassifier)
            throws InstantiationException, IOException, ParseException {

        final ClassifierConfig config = mClassifierConfig;
        EvaluationFramework<Integer> evaluationFramework;
        evaluationFramework = config.getEvaluationFramework();

        CrosslingualData<EditorUtterance, EditorUtterance, ? extends QueryDocumentLink>[] devTrainSplitData;
        // Element 0 of the split is used to build the classifier and element 1 to evaluate it; the
        // size comes from the config's train size.
        devTrainSplitData = evaluationFramework.split(config.getData(),
                config.getTrainSize(), 57);
        CrosslingualData<EditorUtterance, EditorUtterance, ? extends QueryDocumentLink> trainData = devTrainSplitData[0];
        CrosslingualData<EditorUtterance, EditorUtterance, ? extends QueryDocumentLink> testData = devTrainSplitData[1];

        // Cloning keeps the caller's config intact; setData on the copy also drops the copy's
        // cached indexed corpus.
        ClassifierConfig trainConfig = config.clone();
        trainConfig.setData(trainData);
        final EditorClassifier classifier;
        classifier = trainConfig.getClassifierProvider().newInstance(trainConfig);
        // Training starts from the caller's current features.
        classifier.setFeatures(inClassifier.getFeatures());

        SearcherSession.UtteranceList utteranceList;
        utteranceList = SearcherSession.UtteranceList.newQuestionList();
        utteranceList = SearcherSessionBuilder.makeUtteranceList(
                utteranceList, config.getQuestionIndexer(),
                testData.getQueryObjects(), null);
        Collection<DataSetEntry<Integer>> devDataSet;
        devDataSet = evaluationFramework.makeDataSets(
                utteranceList.getExpandedUtterances(),
                utteranceList.expandLinkMap(testData.getQueryDocumentMap()),
                config.getQuestionIndexer());

        EvaluationFramework.Evaluator evaluator;
        evaluator = new EvaluationFramework.MultithreadedEvaluator(
                evaluationFramework.getClassifierEvaluator());
        ClassifierTrainer<Integer> trainer;
        trainer = new ClassifierTrainer(classifier, devDataSet, evaluator);
        trainer.setOptimizer(new ClassifierTrainer.CommonsOptimizer());
        trainer.setListener(new ClassifierTrainer.Listener() {

            @Override
            public <C> void noteTrainingProgress(ClassifierTrainer<C> inTrainer,
                    ScoredValue inBestPoint) {
                // The delegate is read on every progress call, so setting or clearing it
                // mid-training takes effect at once; it receives the working classifier, not the
                // caller's.
                if (getDelegate() != null) {
                    getDelegate().trainerDidProgress(
                            DefaultTrainer.this, classifier, inBestPoint);
                }
            }
        });
        trainer.train();

        // Only the last feature entry is adjusted. For example, a last entry of 2.5 becomes 1.5
        // when training on test data, and becomes 0.0 whenever the threshold flag is off, whatever
        // the first step did.
        double[] features = classifier.getFeatures();
        if (config.isTrainingOnTestData()) {
            features[features.length - 1] -= 1.0;
        }
        if (!config.isSetThreshold()) {
            features[features.length - 1] = 0.0;
        }
        inClassifier.setFeatures(features);
    }

    /**
     * Wraps parse and instantiation failures in IOException so callers handle a single checked
     * type.
     */
    @Override
    public void train(C inClassifier) throws IOException {
        try {
            doTrain(inClassifier);
        } catch (ParseException ex) {
            throw new IOException(ex);
        } catch (InstantiationException ex) {
            throw new IOException(ex);
        }
    }

}
