package edu.bellalia.ict.npc.editor.dialog;

import com.leuski.af.Application;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.dialog.model.DefaultUtterance;
import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.ReplyUtterance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A conversation of a character (the speaker) with an opponent: questions come in as messages and
 * replies go out as messages through the manager's listeners.
 */
public class DialogSession {

    /**
     * Learns of the utterances of a session and sends its replies.
     */
    public interface Listener {
        void noteAnswerUtterance(DialogSession inDialogSession, Utterance inUtterance);

        void noteSelectedUtterance(DialogSession inDialogSession, Utterance inUtterance);

        void noteQuestionUtterance(DialogSession inDialogSession, Utterance inUtterance);

        void fireReplyMessage(DialogSession inDialogSession, Message inMessage) throws IOException;
    }

    /**
     * The manager is fixed; speaker and opponent can change later.
     */
    private final DialogSessionManager mManager;
    private Person mSpeaker;
    private Person mOpponent;

    public DialogSession(DialogSessionManager inManager, Person inSpeaker, Person inOpponent) {
        mManager = inManager;
        mSpeaker = inSpeaker;
        mOpponent = inOpponent;
    }

    public DialogSessionManager getManager() {
        return mManager;
    }

    public Person getSpeaker() {
        return mSpeaker;
    }

    public void setSpeaker(Person inSpeaker) {
        mSpeaker = inSpeaker;
    }

    public Person getOpponent() {
        return mOpponent;
    }

    public void setOpponent(Person inOpponent) {
        mOpponent = inOpponent;
    }

    /**
     * The opponent's question arrives: listeners note it, then the session handles it.
     */
    public void messageReceived(Message.Text inMessage, Account inAccount) {
        // The question is spoken by the opponent.
        Utterance question = new DefaultUtterance(inMessage.getText(), getOpponent());
        for (Listener l : mManager.getListeners()) {
            l.noteQuestionUtterance(this, question);
        }
        // Listeners see the question before any reply, so a transcript shows it first.
        handleQuestion(inMessage, question);
    }

    /**
     * Decides the reply to a question; this session gives none.
     */
    protected void handleQuestion(Message.Text inMessage, Utterance inQuestion) {
    }

    /**
     * The answers the classifier accepts for the question from the opponent, best first.
     */
    public List<EditorUtterance> findAnswers(Utterance inQuestion) throws Exception {
        List<EditorUtterance> answers = new ArrayList<EditorUtterance>();
        // Scores are dropped; the model's order is kept.
        for (ScoredObject<EditorUtterance> s : mManager.getModel().answersFor(inQuestion, getOpponent(), getSpeaker(), true)) {
            answers.add(s.getObject());
        }
        return answers;
    }

    /**
     * The session's own choice of replies: the listeners note each as selected, and the replies are
     * sent only when the model sends the best response automatically.
     */
    protected void handleSelectedResponse(Message.Text inQuestion, ReplyUtterance[] inReplies) {
        // Every reply is noted as selected before any is sent.
        for (ReplyUtterance r : inReplies) {
            for (Listener l : mManager.getListeners()) {
                l.noteSelectedUtterance(this, r.getUtterance());
            }
        }
        if (mManager.getModel().isSendBestResponseAutomatically()) {
            handleResponse(inQuestion, inReplies);
        }
    }

    /**
     * Sends each answer as a reply from the question's recipient to its reply address (or
     * sender), after the listeners have noted it.
     */
    public void handleResponse(Message.Text inQuestion, ReplyUtterance[] inReplies) {
        // Each reply is noted as an answer, then sent, before the next reply is handled.
        for (ReplyUtterance r : inReplies) {
            for (Listener l : mManager.getListeners()) {
                l.noteAnswerUtterance(this, r.getUtterance());
            }
            Message.Text reply = new Message.Text();
            reply.setText(r.getUtterance().getText());
            // The reply comes from the address the question was sent to, so the opponent sees it
            // from where they wrote. The speaker's default address is used only when the question
            // has no recipient.
            reply.setFromAddress(inQuestion.getToAddress() != null ? inQuestion.getToAddress() : getSpeaker().getDefaultAddress());
            // A reply-to address wins over the sender, as in mail.
            reply.setToAddress(inQuestion.getReplyToAddress() != null ? inQuestion.getReplyToAddress() : inQuestion.getFromAddress());
            // Every listener fires the reply. An IOException in one is logged, the other listeners
            // still get the reply, and later replies still go out.
            for (Listener l : mManager.getListeners()) {
                try {
                    l.fireReplyMessage(this, reply);
                } catch (IOException ex) {
                    Application.logThrowable(ex);
                }
            }
        }
    }

    @Override
    public String toString() {
        return getSpeaker() + " / " + getOpponent();
    }
}
