/*
 * Adapts an RMSearcher to the editor classifier contract. Clarity, base search and the document
 * reader delegate straight to the wrapped source. Counts and the answer model need the source to
 * be a CLRMSearcher with a parallel corpus; otherwise counts read zero and answerLM returns an
 * empty model. scoredQuestions and answerLM map each indexed question document back to the
 * caller's list through its id field and pair it with a score from the source.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.index.XIndexReader;
import com.leuski.lucene.index.rm.CLWeightingContext;
import com.leuski.lucene.index.rm.DocumentAffinityComputation;
import com.leuski.lucene.index.rm.DocumentWeighting;
import com.leuski.lucene.index.rm.LMInfo;
import com.leuski.lucene.index.rm.QueryModel;
import com.leuski.lucene.retrieval.CLRMSearcher;
import com.leuski.lucene.retrieval.Classifier;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.retrieval.RMSearcher;
import com.leuski.lucene.util.ObjectScorePair;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public class RMEditorClassifier
extends Classifier<Integer, RMSearcher>
implements EditorClassifier {

    public RMEditorClassifier(RMSearcher inSource) {
        super(inSource);
    }

    @Override
    public double computeDocumentClarity(Query inQuery) throws IOException {
        return getSource().computeDocumentClarity(inQuery);
    }

    @Override
    public double computeQueryClarity(Query inQuery) throws IOException {
        return getSource().computeQueryClarity(inQuery);
    }

    @Override
    public XIndexReader getDocumentIndexReader() {
        return getSource().getDocumentReader();
    }

    @Override
    public List<ScoredObject<Integer>> baseSearch(Query inQuery) throws IOException {
        return getSource().search(inQuery);
    }

    /**
     * Any failure, including a null corpus or reader, yields 0 instead of an exception, so a zero
     * count can mean an empty corpus or a failure.
     */
    @Override
    public int getQuestionCount() {
        try {
            if (!(getSource() instanceof CLRMSearcher))
                return 0;
            return ((CLRMSearcher)getSource()).getParallelCorpus().
                    getQueryIndexReader().numDocs();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * numDocs counts only live documents, excluding deleted ones; errors read as 0.
     */
    @Override
    public int getAnswerCount() {
        try {
            return getDocumentIndexReader().numDocs();
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Same rule as the question count: a source other than a CLRMSearcher, or any error, gives 0.
     */
    @Override
    public int getLinkCount() {
        try {
            if (!(getSource() instanceof CLRMSearcher))
                return 0;
            return ((CLRMSearcher)getSource()).getParallelCorpus().getQueryDocumentLinks().length;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Strict comparison: a score equal to the threshold is rejected.
     */
    @Override
    public boolean isAcceptableScore(double inScore) {
        return inScore > getThreshold();
    }

    @Override
    public List<ScoredObject<EditorUtterance>> scoredQuestions(Query inQuery, List<EditorUtterance> inQuestions) throws IOException {
        // The cast runs outside the try, so a source that is not a CLRMSearcher fails with
        // ClassCastException, not IOException.
        CLRMSearcher<Integer> source = (CLRMSearcher<Integer>)getSource();
        QueryModel queryModel = source.getQueryModel(inQuery);
        List<ScoredObject<EditorUtterance>> scoredQuestions = new ArrayList<>();
        try {
            double[] queryScores = source.getQueryScores(queryModel);
            IndexReader queryIndexReader = source.getParallelCorpus().getQueryIndexReader();
            // Scores are indexed by document slot while the question comes from the id field; if
            // slot 3 holds id 7, inQuestions.get(7) is paired with queryScores[3]. A missing or
            // non-numeric id or an out-of-range index ends in IOException.
            final int n = queryIndexReader.maxDoc();
            for (int i = 0; i < n; ++i) {
                Document doc = queryIndexReader.document(i);
                int idx = Integer.parseInt(doc.get("id"));
                scoredQuestions.add(new ObjectScorePair<>(inQuestions.get(idx), queryScores[i]));
            }
        } catch(Throwable e) {
            throw new IOException(e);
        }
        return scoredQuestions;
    }

    @Override
    public KnowledgeModel answerLM(Query inQuery, Iterable<String> fieldNames, List<EditorUtterance> inQuestions, List<EditorUtterance> inAnswers) throws IOException {
        if (!(getSource() instanceof CLRMSearcher))
            return new KnowledgeModel();

        CLRMSearcher<Integer> source = (CLRMSearcher<Integer>)getSource();
        DocumentAffinityComputation documentAffinityComputation = getDocumentAffinityComputation();
        CLWeightingContext<Integer> documentContext = source.getDocumentContext();
        // Both the document context and the affinity computation must be present; if either is
        // null an empty model is returned.
        if (documentContext == null || documentAffinityComputation == null)
            return new KnowledgeModel();
        QueryModel queryModel = getSource().getQueryModel(inQuery);
        Map<String, LMInfo> result = new HashMap<>();
        for (String fieldName : fieldNames) {
            final DocumentWeighting weighting = (DocumentWeighting)documentAffinityComputation.getWeighting(fieldName);
            // Fields with no weighting are skipped, so the map can hold fewer entries than the
            // field names given.
            if (weighting == null)
                continue;
            final LMInfo lm = weighting.computeLM(documentContext, queryModel);
            result.put(fieldName, lm);
        }

        List<ScoredObject<EditorUtterance>> scoredQuestions = new ArrayList<>();
        List<ScoredObject<EditorUtterance>> scoredAnswers = new ArrayList<>();
        try {
            double[] queryScores = source.getQueryScores(queryModel);
            IndexReader queryIndexReader = source.getParallelCorpus().getQueryIndexReader();
            final int n = queryIndexReader.maxDoc();
            for (int i = 0; i < n; ++i) {
                Document doc = queryIndexReader.document(i);
                int idx = Integer.parseInt(doc.get("id"));
                scoredQuestions.add(new ObjectScorePair<>(inQuestions.get(idx), queryScores[i]));
            }

            // Unlike questions, answers match by position: docScores[i] pairs with
            // inAnswers.get(i), so the answer list must follow document index order.
            double[] docScores = source.getDocumentScores(queryModel);
            for (int i = 0; i < docScores.length; ++i) {
                scoredAnswers.add(new ObjectScorePair<>(inAnswers.get(i), docScores[i]));
            }

        } catch(Throwable e) {
            // Any scoring failure, including lookups in the caller's lists, is wrapped in
            // IOException and no partial model is returned.
            throw new IOException(e);
        }

        return new KnowledgeModel(result, scoredQuestions, scoredAnswers);
    }

}
