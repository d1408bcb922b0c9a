/*
 * Bundles, for one query, a language model per field name with scored question and scored answer
 * lists, as built by answerLM.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.index.rm.LMInfo;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class KnowledgeModel {

    private Map<String, LMInfo> mAnswerLM;
    private List<ScoredObject<EditorUtterance>> mScoredQuestions;
    private List<ScoredObject<EditorUtterance>> mScoredAnswers;

    /**
     * The empty model uses the immutable empty map and lists from Collections, so callers must not
     * add to what these getters return.
     */
    public KnowledgeModel() {
        this(Collections.<String, LMInfo>emptyMap(),
                Collections.<ScoredObject<EditorUtterance>>emptyList(),
                Collections.<ScoredObject<EditorUtterance>>emptyList());
    }

    /**
     * Stores the given map and lists by reference without copying, so later changes by the caller
     * show through the getters.
     */
    public KnowledgeModel(Map<String, LMInfo> inAnswerLM, List<ScoredObject<EditorUtterance>> inScoredQuestions, List<ScoredObject<EditorUtterance>> inScoredAnswers) {
        mAnswerLM = inAnswerLM;
        mScoredQuestions = inScoredQuestions;
        mScoredAnswers = inScoredAnswers;
    }

    public Map<String, LMInfo> getAnswerLM() {
        return mAnswerLM;
    }

    public List<ScoredObject<EditorUtterance>> getScoredQuestions() {
        return mScoredQuestions;
    }

    public List<ScoredObject<EditorUtterance>> getScoredAnswers() {
        return mScoredAnswers;
    }

}
