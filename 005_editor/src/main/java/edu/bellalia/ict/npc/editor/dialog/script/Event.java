package edu.bellalia.ict.npc.editor.dialog.script;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.Message;

/**
 * What a script reacts to: a question message, as an utterance, and the account it came by (null
 * for the chat).
 */
public class Event {
    private final Message.Text mMessage;
    private final Utterance mUtterance;
    /**
     * Final fields: an event always refers to the same message, utterance and account.
     */
    private final Account mAccount;

    public Event(Message.Text inMessage, Utterance inUtterance, Account inAccount) {
        mMessage = inMessage;
        mUtterance = inUtterance;
        mAccount = inAccount;
    }

    public Message.Text getMessage() {
        return mMessage;
    }

    public Utterance getUtterance() {
        return mUtterance;
    }

    public Account getAccount() {
        return mAccount;
    }
}
