/*
 * Exercises the scriptable dialog manager against the sample model: a Recorder listener logs every
 * session callback as text, and the tests compare those logs. They check that a question gets its
 * linked answer selected and, when best responses are sent automatically, answered and replied.
 * They also check that a session answers with the script that is current when it is asked, whether
 * set as text or reloaded from a file, and that a broken script fails to compile, with one
 * exception shared by session and manager.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import static org.junit.Assert.*;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogManagerFactory;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.io.SampleModel;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScriptableDialogTest {

    /**
     * Turns each listener callback into a prefixed string in call order, so a whole exchange can
     * be checked with one list comparison.
     */
    private static class Recorder implements DialogSession.Listener {
        final List<String> heard = new ArrayList<String>();

        public void noteAnswerUtterance(DialogSession s, Utterance u) {
            heard.add("answer " + u.getText());
        }

        public void noteSelectedUtterance(DialogSession s, Utterance u) {
            heard.add("selected " + u.getText());
        }

        public void noteQuestionUtterance(DialogSession s, Utterance u) {
            heard.add("question " + u.getText());
        }

        public void fireReplyMessage(DialogSession s, Message m) {
            heard.add("reply " + m);
        }
    }

    @Test
    public void questionAnsweredWithTheLinkedAnswer() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        // Takes the first registered dialog manager provider and expects it to make the scriptable
        // manager; making the manager also installs it on the model, which the next assertion
        // checks.
        ScriptableDialogManager dm = (ScriptableDialogManager) DialogManagerFactory.defaultFactory().getProviders().get(0).createDialogManager(model);
        assertSame(dm, model.getDialogManager());
        Recorder recorder = new Recorder();
        dm.addListener(recorder);
        Person anna = model.getSpeakers().get(0);
        Person visitor = model.getSpeakers().get(1);
        DialogSession session = dm.createDialogSession(anna, visitor);
        // The session is registered for this speaker pair, so a lookup with the same pair returns
        // the same object.
        assertSame(session, dm.findDialogSession(anna, visitor));

        Message.Text question = new Message.Text();
        question.setText("where do you live now");
        question.setFromAddress(visitor.getDefaultAddress());
        question.setToAddress(anna.getDefaultAddress());
        session.messageReceived(question, null);
        // The expected order is question, selected, answer, then the outgoing reply from the first
        // speaker's address to the visitor's. The question text matches none of the stored
        // questions exactly, yet the second answer is chosen.
        assertEquals(List.of("question where do you live now", "selected I live in Paris.", "answer I live in Paris.",
                "reply local:Anna_Guide -> local:Visitor: I live in Paris."), recorder.heard);

        recorder.heard.clear();
        // A nonsense question produces only the question callback: nothing is selected, answered
        // or sent.
        question.setText("xyzzy");
        session.messageReceived(question, null);
        assertEquals(List.of("question xyzzy"), recorder.heard);

        // without sending automatically the answer is only selected
        recorder.heard.clear();
        model.setSendBestResponseAutomatically(false);
        question.setText("how old are you");
        session.messageReceived(question, null);
        assertEquals(List.of("question how old are you", "selected I am twenty years old."), recorder.heard);
    }

    /** A conversation that asked before answers with the script as it is now: changed, or in a file and compiled again. */
    @Test
    public void everyConversationAnswersWithTheCurrentScript() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        ScriptableDialogManager dm = (ScriptableDialogManager) new ScriptableDialogManagerProvider().createDialogManager(model);
        Recorder recorder = new Recorder();
        dm.addListener(recorder);
        DialogSession bus = dm.createDialogSession(model.getSpeakers().get(0), model.getSpeakers().get(1));
        // This second session, with the default speaker, is only used to compile; the bus session
        // is expected to pick up what it compiled.
        ScriptableDialogSession chat = (ScriptableDialogSession) dm.createDialogSession(model.getSpeakers().get(0), model.getDefaultSpeaker());
        Message.Text question = new Message.Text();
        question.setText("who are you");
        // The first question is answered with the sample's stored script, which gives the first
        // answer.
        bus.messageReceived(question, null);

        // A script that answers every question with the answer at the index filled in by format;
        // the indexes 1, 2 and 0 below give the second, third and first answers.
        String answerWith = "def question(session, event) { session.answer(event, session.manager.model.answers.utterances[%d]) }";
        dm.setScriptText(String.format(answerWith, 1));
        bus.messageReceived(question, null);

        File file = File.createTempFile("script", ".groovy");
        file.deleteOnExit();
        Files.writeString(file.toPath(), String.format(answerWith, 2));
        dm.setScriptFileLocation(file.toURI());
        // The switch to the file, whose script picks index 2, makes the next answer the third one.
        dm.setUseScriptFile(true);
        bus.messageReceived(question, null);
        Files.writeString(file.toPath(), String.format(answerWith, 0));
        // After the file is rewritten to pick index 0, compiling through the other session is
        // enough for the bus session to answer with the first answer.
        assertTrue(chat.compile());
        bus.messageReceived(question, null);
        // Only the answer entries are compared, so selection and reply callbacks do not affect the
        // check.
        assertEquals(List.of("answer My name is Anna.", "answer I live in Paris.", "answer I am twenty years old.", "answer My name is Anna."),
                recorder.heard.stream().filter(h -> h.startsWith("answer")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void scriptErrorReportedOnCompile() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        ScriptableDialogManager dm = (ScriptableDialogManager) new ScriptableDialogManagerProvider().createDialogManager(model);
        ScriptableDialogSession session = (ScriptableDialogSession) dm.createDialogSession(model.getSpeakers().get(0), model.getSpeakers().get(1));
        // The sample's own script compiles and leaves no exception on the manager.
        assertTrue(session.compile());
        assertNull(dm.getScriptException());
        // A method body that is never closed must fail to compile. The same exception object must
        // then be on both the session and the manager, and a compilation time must still be
        // recorded.
        dm.setScriptText("def question(session, event) { ");
        assertFalse(session.compile());
        assertNotNull(session.getScriptException());
        assertSame(session.getScriptException(), dm.getScriptException());
        assertNotNull(dm.getLastCompilationTime());
    }
}
