/*
 * Carries what is needed to build and evaluate a classifier: question and answer indexers, the
 * linked question and answer data, a cached indexed corpus, the provider that builds classifiers,
 * the evaluation framework, a training size and several switches for training and reporting.
 * Fields are plain settable references with no checks, so any may be null until set. The one
 * coupling is that replacing the data clears the cached corpus, and clone makes a shallow copy so
 * a trainer can swap data on the copy without touching the original.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.evaluation.CrosslingualData;
import com.leuski.lucene.evaluation.EvaluationFramework;
import com.leuski.lucene.index.rm.ParallelCorpus;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.UtteranceIndexer;
import edu.bellalia.ict.npc.editor.model.report.ReportGeneratorProvider;

public class ClassifierConfig implements Cloneable {

    private UtteranceIndexer<Utterance> mQuestionIndexer;
    private UtteranceIndexer<Utterance> mAnswerIndexer;
    private CrosslingualData<EditorUtterance, EditorUtterance, ?> mData;
    /**
     * Cached alongside the data and reset to null each time setData runs, so it must be set after
     * the data it belongs to.
     */
    private ParallelCorpus<Integer, Integer> mIndexedParallelCorpus;
    private ClassifierProvider mClassifierProvider;
    private EvaluationFramework<Integer> mEvaluationFramework;
    /**
     * Passed with the data to the evaluation framework's split when training.
     */
    private int mTrainSize;
    private boolean mTrainingOnTestData;
    private boolean mSetThreshold;
    private boolean mOutputIndividualCrossSetResults;
    private boolean mOutputIndividualQueryResults;
    private ReportGeneratorProvider.ReportGenerator mReportGenerator;
    
    public UtteranceIndexer<Utterance> getAnswerIndexer() {
        return mAnswerIndexer;
    }

    public void setAnswerIndexer(UtteranceIndexer<Utterance> inAnswerIndexer) {
        mAnswerIndexer = inAnswerIndexer;
    }

    public UtteranceIndexer<Utterance> getQuestionIndexer() {
        return mQuestionIndexer;
    }

    public void setQuestionIndexer(UtteranceIndexer<Utterance> inQuestionIndexer) {
        mQuestionIndexer = inQuestionIndexer;
    }

    public CrosslingualData<EditorUtterance, EditorUtterance, ?> getData() {
        return mData;
    }

    /**
     * Clearing the cached corpus keeps it from describing data that is no longer current; order
     * matters, since setting the corpus first and the data second loses the corpus.
     */
    public void setData(
            CrosslingualData<EditorUtterance, EditorUtterance, ?> inData) {
        mData = inData;
        setIndexedParallelCorpus(null);
    }

    public ParallelCorpus<Integer, Integer> getIndexedParallelCorpus() {
        return mIndexedParallelCorpus;
    }

    public void setIndexedParallelCorpus(ParallelCorpus<Integer, Integer> inIndexedParallelCorpus) {
        mIndexedParallelCorpus = inIndexedParallelCorpus;
    }

    public ClassifierProvider getClassifierProvider() {
        return mClassifierProvider;
    }

    public void setClassifierProvider(ClassifierProvider inClassifierProvider) {
        mClassifierProvider = inClassifierProvider;
    }

    public EvaluationFramework<Integer> getEvaluationFramework() {
        return mEvaluationFramework;
    }

    public void setEvaluationFramework(EvaluationFramework<Integer> inEvaluationFramework) {
        mEvaluationFramework = inEvaluationFramework;
    }

    public boolean isSetThreshold() {
        return mSetThreshold;
    }

    public void setSetThreshold(boolean inSetThreshold) {
        mSetThreshold = inSetThreshold;
    }

    public boolean isTrainingOnTestData() {
        return mTrainingOnTestData;
    }

    public void setTrainingOnTestData(boolean inTrainingOnTestData) {
        mTrainingOnTestData = inTrainingOnTestData;
    }

    public int getTrainSize() {
        return mTrainSize;
    }

    public void setTrainSize(int inTrainSize) {
        mTrainSize = inTrainSize;
    }

    public boolean isOutputIndividualCrossSetResults() {
        return mOutputIndividualCrossSetResults;
    }

    public void setOutputIndividualCrossSetResults(boolean inOutputIndividualCrossSetResults) {
        mOutputIndividualCrossSetResults = inOutputIndividualCrossSetResults;
    }

    public boolean isOutputIndividualQueryResults() {
        return mOutputIndividualQueryResults;
    }

    public void setOutputIndividualQueryResults(boolean inOutputIndividualQueryResults) {
        mOutputIndividualQueryResults = inOutputIndividualQueryResults;
    }

    public ReportGeneratorProvider.ReportGenerator getReportGenerator() {
        return mReportGenerator;
    }

    public void setReportGenerator(ReportGeneratorProvider.ReportGenerator inReportGenerator) {
        mReportGenerator = inReportGenerator;
    }

    /**
     * Object.clone copies field references, not the indexers, data or framework behind them, so
     * both copies share those objects, while reassigning a field on the copy leaves the original
     * unchanged. The catch should not run since the class implements Cloneable, and rethrows
     * unchecked if it does.
     */
    @Override
    public ClassifierConfig clone() {
        try {
            return (ClassifierConfig)super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

}
