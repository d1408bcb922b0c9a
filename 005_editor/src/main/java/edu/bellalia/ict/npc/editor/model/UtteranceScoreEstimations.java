/*
 * Holds a similarity vector fixed at construction plus two clarity values, and broadcasts a
 * property change event only when a clarity value actually changes, so listeners never see no-op
 * updates.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.util.Misc;
import com.leuski.util.NumberVector;
import com.leuski.util.model.PropertyChangeBroadcasterAdapter;

public class UtteranceScoreEstimations 
extends PropertyChangeBroadcasterAdapter {

    /**
     * Set once by the constructor; there is no setter and no event is ever fired for it.
     */
    private NumberVector.Float mSimilarity;

    public static final String CLARITY_RELATIVE_TO_ANSWERS = "clarityRelativeToAnswers";
    private float mClarityRelativeToAnswers;

    public static final String CLARITY_RELATIVE_TO_QUESTIONS = "clarityRelativeToQuestions";
    private float mClarityRelativeToQuestions;

    public UtteranceScoreEstimations(NumberVector.Float inSimilarity) {
        mSimilarity = inSimilarity;
    }

    public NumberVector.Float getSimilarity() {
        return mSimilarity;
    }

    public float getClarityRelativeToAnswers() {
        return mClarityRelativeToAnswers;
    }

    /**
     * Returns without firing when Misc.equals reports old and new equal; otherwise the old value
     * is captured before assignment so the event carries both. Both clarity values read 0 until
     * first set.
     */
    public void setClarityRelativeToAnswers(float inClarityRelativeToAnswers) {
        if (Misc.equals(mClarityRelativeToAnswers, inClarityRelativeToAnswers))
            return;
        float oldValue = mClarityRelativeToAnswers;
        mClarityRelativeToAnswers = inClarityRelativeToAnswers;
        firePropertyChange(CLARITY_RELATIVE_TO_ANSWERS, oldValue, mClarityRelativeToAnswers);
    }

    public float getClarityRelativeToQuestions() {
        return mClarityRelativeToQuestions;
    }

    public void setClarityRelativeToQuestions(float inClarityRelativeToQuestions) {
        if (Misc.equals(mClarityRelativeToQuestions, inClarityRelativeToQuestions))
            return;
        float oldValue = mClarityRelativeToQuestions;
        mClarityRelativeToQuestions = inClarityRelativeToQuestions;
        firePropertyChange(CLARITY_RELATIVE_TO_QUESTIONS, oldValue, mClarityRelativeToQuestions);
    }

}
