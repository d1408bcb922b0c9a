/*
 * Pairs a fixed text with a speaker that can be set later; toString gives the bare text, so the
 * utterance shows as its words.
 */
package edu.bellalia.ict.dialog.model;

/**
 * A plain utterance: a text and a speaker.
 */
public class DefaultUtterance implements Utterance {
    private final String mText;
    private Speaker mSpeaker;

    /**
     * Leaves the speaker null until setSpeaker is called.
     */
    public DefaultUtterance(String inText) {
        mText = inText;
    }

    public DefaultUtterance(String inText, Speaker inSpeaker) {
        mText = inText;
        mSpeaker = inSpeaker;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public Speaker getSpeaker() {
        return mSpeaker;
    }

    @Override
    public void setSpeaker(Speaker inSpeaker) {
        mSpeaker = inSpeaker;
    }

    @Override
    public String toString() {
        return mText;
    }
}
