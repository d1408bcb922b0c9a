/*
 * Holds one persistent question or answer, and each setter wraps its change in will/did-change
 * calls that name the property. Annotations and links live in observable lists that are created
 * once for each instance and returned directly, so callers that add to them change this
 * utterance's own state. The text-and-speaker constructor sets the modification date. The
 * no-argument constructor leaves the date null and the text empty.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.ManagedObject;

import edu.bellalia.ict.dialog.model.Speaker;
import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.dialog.model.Utterance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Entity;

/**
 * A question or an answer: text, ID, modification date, speaker, token annotations, and links to
 * utterances on the other side.
 */
@Entity
public class EditorUtterance extends ManagedObject implements Utterance {
    private String mText = "";
    private String mID;
    private Date mModified;
    private Speaker mSpeaker;
    /**
     * Observable list registered as "annotations". addAnnotation keeps it free of duplicates by
     * equals, but getAllAnnotations returns the list itself, so adds made through it skip that
     * check.
     */
    private final List<Token> mAnnotations = createObservableList(new ArrayList<Token>(), "annotations");
    private final List<Link> mLinks = createObservableList(new ArrayList<Link>(), "links");
    /**
     * Built with a null argument and never replaced, so getEstimations always returns this same
     * instance.
     */
    private final UtteranceScoreEstimations mEstimations = new UtteranceScoreEstimations(null);

    public EditorUtterance() {
    }

    public EditorUtterance(String inText, Speaker inSpeaker) {
        mText = inText;
        mSpeaker = inSpeaker;
        // Only this constructor sets the modification date; setText and the other setters leave it
        // unchanged.
        mModified = new Date();
    }

    @Basic
    @Override
    public String getText() {
        return mText;
    }

    public void setText(String inText) {
        willChangeValueForProperty("text");
        mText = inText;
        didChangeValueForProperty("text");
    }

    @Basic
    public String getID() {
        return mID;
    }

    public void setID(String inID) {
        willChangeValueForProperty("ID");
        mID = inID;
        didChangeValueForProperty("ID");
    }

    @Basic
    public Date getModified() {
        return mModified;
    }

    public void setModified(Date inModified) {
        willChangeValueForProperty("modified");
        mModified = inModified;
        didChangeValueForProperty("modified");
    }

    @Override
    public Speaker getSpeaker() {
        return mSpeaker;
    }

    @Override
    public void setSpeaker(Speaker inSpeaker) {
        willChangeValueForProperty("speaker");
        mSpeaker = inSpeaker;
        didChangeValueForProperty("speaker");
    }

    public void addAnnotation(Token inToken) {
        // A token already present by equals is not added again, so repeated calls with the same
        // token leave a single entry.
        if (!mAnnotations.contains(inToken)) {
            mAnnotations.add(inToken);
        }
    }

    public boolean hasAnnotations() {
        return !mAnnotations.isEmpty();
    }

    public List<Token> getAllAnnotations() {
        return mAnnotations;
    }

    public List<Link> getLinks() {
        return mLinks;
    }

    public UtteranceScoreEstimations getEstimations() {
        return mEstimations;
    }

    @Override
    public String toString() {
        // Yields the bare text, which is null if setText was given null.
        return mText;
    }
}
