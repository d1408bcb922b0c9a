package edu.bellalia.ict.npc.editor.model;

/**
 * A question-answer link with its value. Two links are equal when they join the same utterances,
 * whatever their values.
 */
public class Link {
    private final EditorUtterance mQuestion;
    private final EditorUtterance mAnswer;
    private final byte mValue;

    public Link(EditorUtterance inQuestion, EditorUtterance inAnswer, byte inValue) {
        mQuestion = inQuestion;
        mAnswer = inAnswer;
        mValue = inValue;
    }

    public EditorUtterance getQuestion() {
        return mQuestion;
    }

    public EditorUtterance getAnswer() {
        return mAnswer;
    }

    public byte getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        // Utterances are compared by identity and the value is ignored. Swapping question and
        // answer gives a different link.
        return o instanceof Link && ((Link) o).mQuestion == mQuestion && ((Link) o).mAnswer == mAnswer;
    }

    @Override
    public int hashCode() {
        // Identity hash codes keep this consistent with the identity comparison in equals.
        return 31 * System.identityHashCode(mQuestion) + System.identityHashCode(mAnswer);
    }
}
