/*
 * Keeps a model's dialog sessions, each linking a speaker person to an opponent person, and the
 * listeners those sessions notify, which are exposed only within the package. createDialogSession
 * builds a session through the overridable makeDialogSession and appends it to an observable list,
 * and findDialogSession searches that list. The chat session is a separate reference, and changing
 * it fires a property event. setModel is package-private and is called by whatever installs the
 * manager.
 */
package edu.bellalia.ict.npc.editor.dialog;

import com.leuski.af.Document;
import com.leuski.af.model.ManagedObject;

import edu.bellalia.ict.npc.editor.EditorPanel;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.Person;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdesktop.observablecollections.ObservableCollections;

/**
 * The dialog engine of a model: it owns the dialog sessions between pairs of persons and knows
 * the chat session. Its persistent attributes are its settings.
 */
public class DialogSessionManager extends ManagedObject {
    private EditorModel mModel;
    private Document mDocument;
    /**
     * Observable, so bindings see sessions as they are added.
     */
    private final List<DialogSession> mSessions = ObservableCollections.observableList(new ArrayList<DialogSession>());
    /**
     * Copy-on-write, so a session can loop over the listeners while listeners are added or removed
     * without a ConcurrentModificationException.
     */
    private final List<DialogSession.Listener> mListeners = new CopyOnWriteArrayList<DialogSession.Listener>();
    private DialogSession mChatDialogSession;

    public EditorModel getModel() {
        return mModel;
    }

    void setModel(EditorModel inModel) {
        mModel = inModel;
    }

    public void setDocument(Document inDocument) {
        mDocument = inDocument;
    }

    public Component getWindow() {
        return mDocument == null ? null : mDocument.getWindow();
    }

    public void addListener(DialogSession.Listener inListener) {
        mListeners.add(inListener);
    }

    public void removeListener(DialogSession.Listener inListener) {
        mListeners.remove(inListener);
    }

    List<DialogSession.Listener> getListeners() {
        return mListeners;
    }

    public List<DialogSession> getSessions() {
        return mSessions;
    }

    public DialogSession findDialogSession(Person inSpeaker, Person inOpponent) {
        for (DialogSession s : mSessions) {
            // Compares persons by reference, not equals, and by role, so the swapped pair counts
            // as a different session.
            if (s.getSpeaker() == inSpeaker && s.getOpponent() == inOpponent) {
                return s;
            }
        }
        return null;
    }

    public DialogSession createDialogSession(Person inSpeaker, Person inOpponent) {
        // Appends even when the pair already has a session; findDialogSession then returns the
        // earliest one.
        DialogSession s = makeDialogSession(inSpeaker, inOpponent);
        mSessions.add(s);
        return s;
    }

    protected DialogSession makeDialogSession(Person inSpeaker, Person inOpponent) {
        return new DialogSession(this, inSpeaker, inOpponent);
    }

    public DialogSession getChatDialogSession() {
        return mChatDialogSession;
    }

    public void setChatDialogSession(DialogSession inSession) {
        DialogSession old = mChatDialogSession;
        mChatDialogSession = inSession;
        firePropertyChange("chatDialogSession", old, inSession);
    }

    public Person makePerson() {
        return new Person();
    }

    /**
     * The panel that edits this manager's settings, or null when it has none.
     */
    public EditorPanel makeEditorPanel() {
        return null;
    }
}
