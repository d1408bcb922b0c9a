/*
 * Runs a conversation's replies through a script. The session evaluates the manager's script in a
 * fresh engine from the manager's engine factory, with itself bound as "session". For each
 * question it then calls the script's question function with an Event that carries the message,
 * the parsed question and the account of the latest message. A compiled engine is reused until the
 * manager's script version differs from the one recorded at compile time, or until a compile
 * fails. After every attempt the exception and the time are copied to the manager.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import com.leuski.af.Application;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.ReplyUtterance;

import java.util.Date;

import javax.script.Invocable;
import javax.script.ScriptEngine;

/**
 * A dialog session whose replies the manager's script decides: each question calls the script's
 * function question(session, event), compiled from the manager's current script.
 */
public class ScriptableDialogSession extends DialogSession {
    /**
     * Null before the first compile and after a failed one, which makes handleQuestion compile
     * again.
     */
    private ScriptEngine mEngine;
    private Exception mScriptException;
    private Date mLastCompilationTime;
    private Account mAccount;
    /**
     * The manager's script version read at the last compile attempt, whether it succeeded or not.
     */
    private int mScriptVersion;

    public ScriptableDialogSession(DialogSessionManager inManager, Person inSpeaker, Person inOpponent) {
        super(inManager, inSpeaker, inOpponent);
    }

    /**
     * Compiles the manager's script; returns whether it compiled, keeping the exception if not. The
     * other conversations compile it again for their next question.
     */
    public boolean compile() {
        ((ScriptableDialogManager) getManager()).scriptChanged();
        return compileScript();
    }

    private boolean compileScript() {
        // Time and version are recorded before the attempt, so a failed compile still counts as
        // the latest one for the manager.
        mLastCompilationTime = new Date();
        ScriptableDialogManager dm = (ScriptableDialogManager) getManager();
        mScriptVersion = dm.getScriptVersion();
        try {
            if (dm.getScriptEngineFactory() == null) {
                throw new IllegalStateException("No script engine for " + dm.getScriptEngineName());
            }
            ScriptEngine engine = dm.getScriptEngineFactory().getScriptEngine();
            // Bound before eval so that code at the script's top level can already use the
            // session.
            engine.put("session", this);
            engine.eval(dm.getScript());
            // The new engine replaces the old one only after eval succeeds; on failure mEngine
            // becomes null rather than keeping the earlier script.
            mEngine = engine;
            mScriptException = null;
        } catch (Exception ex) {
            mEngine = null;
            mScriptException = ex;
        }
        dm.setScriptException(mScriptException);
        dm.setLastCompilationTime(mLastCompilationTime);
        return mScriptException == null;
    }

    public Exception getScriptException() {
        return mScriptException;
    }

    public Date getLastCompilationTime() {
        return mLastCompilationTime;
    }

    @Override
    public void messageReceived(Message.Text inMessage, Account inAccount) {
        // Keeps the account of the most recent message so the Event made in handleQuestion can
        // carry it.
        mAccount = inAccount;
        super.messageReceived(inMessage, inAccount);
    }

    @Override
    protected void handleQuestion(Message.Text inMessage, Utterance inQuestion) {
        // compileScript runs only when there is no engine or the version has changed; if it fails,
        // the question is dropped after its exception is logged.
        if ((mEngine == null || mScriptVersion != ((ScriptableDialogManager) getManager()).getScriptVersion()) && !compileScript()) {
            Application.logThrowable(mScriptException);
            return;
        }
        try {
            ((Invocable) mEngine).invokeFunction("question", this, new Event(inMessage, inQuestion, mAccount));
        } catch (Exception ex) {
            Application.logThrowable(ex);
        }
    }

    /**
     * Replies to the event's question with the answer.
     */
    public void answer(Event inEvent, EditorUtterance inAnswer) {
        handleSelectedResponse(inEvent.getMessage(), new ReplyUtterance[] {new ReplyUtterance(ReplyUtterance.Role.ANSWER, inAnswer)});
    }
}
