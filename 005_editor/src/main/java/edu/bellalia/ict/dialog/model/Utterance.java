package edu.bellalia.ict.dialog.model;

/**
 * A text with its speaker.
 */
public interface Utterance {
    String getText();

    Speaker getSpeaker();

    /**
     * The text is fixed; only the speaker can change after creation.
     */
    void setSpeaker(Speaker inSpeaker);
}
