package edu.bellalia.ict.npc.editor.dialog.script;

import static org.junit.Assert.*;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogManagerFactory;
import edu.bellalia.ict.npc.editor.dialog.DialogSession;
import edu.bellalia.ict.npc.editor.io.SampleModel;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.Message;
import edu.bellalia.ict.npc.editor.model.Person;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScriptableDialogTest {

    private static class Recorder implements DialogSession.Listener {
        final List<String> heard = new ArrayList<String>();

        public void noteAnswerUtterance(DialogSession s, Utterance u) {
            heard.add("answer " + u.getText());
        }

        public void noteSelectedUtterance(DialogSession s, Utterance u) {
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
        ScriptableDialogManager dm = (ScriptableDialogManager) DialogManagerFactory.defaultFactory().getProviders().get(0).createDialogManager(model);
        assertSame(dm, model.getDialogManager());
        Recorder recorder = new Recorder();
        dm.addListener(recorder);
        Person anna = model.getSpeakers().get(0);
        Person visitor = model.getSpeakers().get(1);
        DialogSession session = dm.createDialogSession(anna, visitor);
        assertSame(session, dm.findDialogSession(anna, visitor));

        Message.Text question = new Message.Text();
        question.setText("where do you live now");
        question.setFromAddress(visitor.getDefaultAddress());
        question.setToAddress(anna.getDefaultAddress());
        session.messageReceived(question, null);
        assertEquals(List.of("question where do you live now", "answer I live in Paris.", "reply local:Anna_Guide -> local:Visitor: I live in Paris."),
                recorder.heard);

        recorder.heard.clear();
        question.setText("xyzzy");
        session.messageReceived(question, null);
        assertEquals(List.of("question xyzzy"), recorder.heard);
    }

    @Test
    public void scriptErrorReportedOnCompile() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        ScriptableDialogManager dm = (ScriptableDialogManager) new ScriptableDialogManagerProvider().createDialogManager(model);
        ScriptableDialogSession session = (ScriptableDialogSession) dm.createDialogSession(model.getSpeakers().get(0), model.getSpeakers().get(1));
        assertTrue(session.compile());
        assertNull(dm.getScriptException());
        dm.setScriptText("def question(session, event) { ");
        assertFalse(session.compile());
        assertNotNull(session.getScriptException());
        assertSame(session.getScriptException(), dm.getScriptException());
        assertNotNull(dm.getLastCompilationTime());
    }
}
