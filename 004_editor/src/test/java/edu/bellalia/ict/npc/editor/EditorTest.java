/*
 * Opens the sample model as a plist document in a temporary home folder, set up the way the main
 * entry sets up the application, then checks the editor window through its Swing components.
 * Components are found by walking the component tree, by tab index, by button text and by table
 * name. Each test drives the interface on the event thread with invokeAndWait, and the document is
 * closed after each test. The tests cover chat, sending answers over a local message broker, undo,
 * new persons, category editing, the validation status, selection, listener counts, avatars and
 * score estimation.
 */
package edu.bellalia.ict.npc.editor;

import static org.junit.Assert.*;

import com.leuski.af.Application;
import com.leuski.util.ResourceBundle;

import edu.bellalia.ict.nl.vhmsg.VHBridge;
import edu.bellalia.ict.npc.editor.io.PlistModelFileType;
import edu.bellalia.ict.npc.editor.io.SampleModel;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.server.net.ipc.MREIPCAccount;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The editor window and its panels, as EditorMain opens a document; needs a display (Xvfb). */
public class EditorTest {
    /**
     * A fresh folder per test serves as the home folder, so logs written during one test do not
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private EditorDocument doc;
    private Editor editor;

    @Before
    public void open() throws Exception {
        // Pointed at the temporary folder before the document opens, so the conversation log the
        // chat test reads lands under it.
        System.setProperty("user.home", folder.getRoot().getPath());
        Application app = Application.sharedInstance();
        app.setResourceBundle(new ResourceBundle("edu/bellalia/ict/npc/editor/EditorMain"));
        app.setFileTypes(new PlistModelFileType());
        app.setDocumentClass(EditorDocument.class);
        // Otherwise closing the document after a test would quit the application.
        app.setClosingLastDocumentQuitsApplication(false);
        File plist = folder.newFile("anna.plist");
        Files.write(plist.toPath(), SampleModel.bytes(SampleModel.plist()));
        URL url = plist.toURI().toURL();
        // Waits on the event thread so doc is set before the editor is read; checked exceptions
        // are rethrown unchecked to fail the setup.
        SwingUtilities.invokeAndWait(() -> {
            try {
                doc = (EditorDocument) app.openDocumentWithContentsOfURL(url, null, app.newWindowState());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        editor = doc.getEditor();
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(doc::close);
    }

    private static void flush() throws Exception {
        // An empty task queued last runs only after every event queued before it, so this waits
        // for pending interface work.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** A chat question goes through the document, which answers, logs both and selects the answer. */
    @Test
    public void chatQuestionAnsweredThroughTheDocument() throws Exception {
        // Logging is turned on before the chat, so the question and answer are written to the log
        // file.
        doc.getModel().setLoggingConversations(true);
        SwingUtilities.invokeAndWait(() -> {
            // The chat tab's first combo chooses who asks: speaker 1 is the second speaker, the
            // visitor.
            find(tab(1), JComboBox.class).get(0).setSelectedItem(doc.getModel().getSpeakers().get(1));
            find(tab(1), JTextField.class).get(0).setText("how old are you");
            editor.getChatPanel().send();
        });
        flush();
        assertEquals("Visitor: how old are you\nAnna Guide: I am twenty years old.\n", find(tab(1), JTextArea.class).get(0).getText());
        // The answer the document picked is selected in the answer table, at row 2.
        assertEquals(2, table("Answer").getSelectedRow());
        // The log is read from the first file in the logs folder under the temporary home.
        String log = Files.readString(new File(folder.getRoot(), ".ict-toolkit/logs").listFiles()[0].toPath());
        assertTrue(log, log.contains("local:Visitor\tlocal:Anna_Guide\thow old are you"));
        assertTrue(log, log.contains("local:Anna_Guide\tlocal:Visitor\tI am twenty years old."));
    }

    @Test
    public void sendAnswerNeedsAnAnswerAndAPath() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // An in-memory broker without JMX; port 0 picks a free port, which is read back for the
        // account and the bus.
        int port = broker.addConnector("tcp://localhost:0").getServer().getSocketAddress().getPort();
        broker.start();
        try {
            EditorDocument.SendAnswerAction send = editor.getSendAnswerAction();
            assertSame(send, editor.getRootPane().getActionMap().get(EditorDocument.SendAnswerAction.kSendAnswerAction));
            EditorUtterance answer = doc.getModel().getAnswers().getUtterances().get(1);
            SwingUtilities.invokeAndWait(() -> table("Answer").getSelectionModel().setSelectionInterval(1, 1));
            assertSame(answer, send.getAnswer());
            // An answer is selected but there is no message path yet, so the action stays
            // disabled.
            assertFalse(send.isEnabled());
            // Server > Send Answer follows the window's action
            javax.swing.JMenuItem sendItem = editor.getJMenuBar().getMenu(3).getItem(0);
            assertFalse(sendItem.isEnabled());

            Person anna = doc.getModel().getSpeakers().get(0);
            MREIPCAccount account = new MREIPCAccount();
            account.setName("anna");
            account.setServer("localhost:" + port);
            // The account is added on the event thread, where the model's listeners expect
            // changes.
            SwingUtilities.invokeAndWait(() -> anna.getNetworkIdentity().getAccounts().add(account));
            assertNull(doc.getMessagePath());
            account.login(anna);
            flush();
            // the broadcasting account's default person is a remote speaker the answer can go to
            EditorDocument.MessagePath path = doc.getMessagePath();
            assertSame(anna, path.getSender());
            assertEquals("vh:user", path.getAddresseeAddress().toString());
            assertTrue(send.isEnabled());
            assertTrue(sendItem.isEnabled());
            // a bus speaker who asks can be answered at once, and the chosen path stays
            doc.getModel().setSendBestResponseAutomatically(false);
            VHBridge bus = new VHBridge("localhost:" + port, "DEFAULT_TOPIC");
            // A start message and then an interp message with the text announce speaker visitor7
            // asking a question.
            bus.send("vrSpeech", "start u1 visitor7");
            bus.send("vrSpeech", "interp u1 1 1.0 normal how old are you");
            bus.kill();
            // Polls up to 100 times at 50 ms, about five seconds, for a second target item to
            // appear.
            for (int i = 0; i < 100 && doc.getAnswerTargetMenu().getItemCount() < 2; i++) {
                Thread.sleep(50);
            }
            flush();
            assertTrue(doc.getAnswerTargetMenu().getItem(1).getText().startsWith("TO: visitor7 "));
            assertSame(path, doc.getMessagePath());
            account.logout(anna);
            flush();
            // Logging out clears the path, which in turn disables the action and the menu item.
            assertNull(doc.getMessagePath());
            assertFalse(send.isEnabled());
            assertFalse(sendItem.isEnabled());
        } finally {
            broker.stop();
        }
    }

    /** Undo starts from the state read from the file. */
    @Test
    public void undoStartsFromTheOpenedFile() throws Exception {
        // The first item of the menu at index 1 is Undo; it starts disabled because reading the
        // file is not an undoable edit.
        javax.swing.JMenuItem undo = editor.getJMenuBar().getMenu(1).getItem(0);
        assertFalse(undo.isEnabled());
        EditorUtterance question = doc.getModel().getQuestions().getUtterances().get(0);
        SwingUtilities.invokeAndWait(() -> question.setText("changed"));
        SwingUtilities.invokeAndWait(undo::doClick);
        assertEquals(SampleModel.QUESTIONS[0], question.getText());
        // One undo restores the text and empties the history, so the opened state is where undo
        // stops.
        assertFalse(undo.isEnabled());
    }

    @Test
    public void newPersonsAreNumbered() throws Exception {
        // The first + on the People tab belongs to the person list, since buttons are found in the
        // order of the tab's parts.
        JButton add = buttons(tab(2), "+").get(0);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < 3; i++) {
                add.doClick();
            }
        });
        List<String> names = new ArrayList<String>();
        for (Person p : doc.getModel().getSpeakers()) {
            names.add(p.getName());
        }
        // The first new person is named Nobody, and later ones are numbered from 1.
        assertEquals(List.of("Anna Guide", "Visitor", "Nobody", "Nobody 1", "Nobody 2"), names);
    }

    @Test
    public void categoriesChangeOnlyWhileWritable() throws Exception {
        JTable categories = find(tab(3), JTable.class).get(0);
        // Among the Add buttons, index 0 adds a category and index 1 adds a token.
        JButton removeCategory = buttons(tab(3), "Remove").get(0);
        JButton addToken = buttons(tab(3), "Add").get(1);
        EditorCategory topic = doc.getModel().getCategories().get(0);
        SwingUtilities.invokeAndWait(() -> categories.getSelectionModel().setSelectionInterval(0, 0));
        assertTrue(removeCategory.isEnabled());
        assertTrue(addToken.isEnabled());
        // Making the selected category read-only disables both removing it and adding tokens.
        SwingUtilities.invokeAndWait(() -> topic.setReadOnly(true));
        assertFalse(removeCategory.isEnabled());
        assertFalse(addToken.isEnabled());
        SwingUtilities.invokeAndWait(() -> topic.setReadOnly(false));
        SwingUtilities.invokeAndWait(removeCategory::doClick);
        // The sample has one category, so removing it leaves none.
        assertEquals(0, doc.getModel().getCategories().size());
        SwingUtilities.invokeAndWait(buttons(tab(3), "Add").get(0)::doClick);
        assertEquals("New Category", doc.getModel().getCategories().get(0).getName());
    }

    @Test
    public void statusFollowsTheTextOfAQuestion() throws Exception {
        // The second label found on tab 0 is the question editor's status label; the first is its
        // title.
        JLabel status = find(tab(0), JLabel.class).get(1);
        assertEquals("no problems", status.getText());
        // Giving a third question a text another question already has makes both of them share
        // text, hence 2 of 2.
        SwingUtilities.invokeAndWait(() -> doc.getModel().getQuestions().getUtterances().get(2).setText("who are you"));
        assertEquals("2 of 2 bad questions share their text with another", status.getText());
    }

    /** Selecting never writes: not two rows of different texts, nor a missing ID. */
    @Test
    public void selectingLeavesTheUtterancesAsTheyAre() throws Exception {
        JTable questions = table("Question");
        // Rows 3 and 4 differ in text and row 4 has no ID, the cases in which the bound fields
        // could write back.
        SwingUtilities.invokeAndWait(() -> questions.getSelectionModel().setSelectionInterval(3, 3));
        SwingUtilities.invokeAndWait(() -> questions.getSelectionModel().addSelectionInterval(4, 4));
        List<EditorUtterance> all = doc.getModel().getQuestions().getUtterances();
        assertEquals(SampleModel.QUESTIONS[3], all.get(3).getText());
        assertEquals(SampleModel.QUESTIONS[4], all.get(4).getText());
        assertNull(all.get(4).getID());
        // No writes means the managed object context records no changes.
        assertFalse(doc.getManagedObjectContext().hasChanges());
    }

    @Test
    public void typingKeepsTheListenersOfACategoryBounded() throws Exception {
        CountedCategory category = new CountedCategory();
        SwingUtilities.invokeAndWait(() -> doc.getModel().getCategories().add(0, category));
        SwingUtilities.invokeAndWait(() -> find(tab(3), JTable.class).get(0).getSelectionModel().setSelectionInterval(0, 0));
        JTextField name = find(tab(3), JTextField.class).get(0);
        // The listener count is taken after each of five typed characters; equal first and last
        // counts show typing adds no lasting listeners.
        int[] counts = new int[5];
        for (int i = 0; i < counts.length; i++) {
            SwingUtilities.invokeAndWait(() -> name.setText(name.getText() + "x"));
            counts[i] = category.listeners;
        }
        assertEquals("xxxxx", category.getName());
        assertEquals(counts[0], counts[4]);
    }

    /** A category that counts the listeners bound to it. */
    public static class CountedCategory extends EditorCategory {
        /**
         * Added minus removed property change listeners, that is, how many are attached now.
         */
        int listeners;

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            listeners++;
            super.addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            listeners--;
            super.removePropertyChangeListener(l);
        }
    }

    @Test
    public void aSelectedPersonShowsItsAvatar() throws Exception {
        // Any 8 by 8 image will do; only the presence of an icon is checked.
        SwingUtilities.invokeAndWait(() -> doc.getModel().getSpeakers().get(0).setAvatar(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));
        SwingUtilities.invokeAndWait(() -> table("People").getSelectionModel().setSelectionInterval(0, 0));
        assertTrue(find(tab(2), JLabel.class).stream().anyMatch(l -> l.getIcon() != null));
    }

    @Test
    public void anAnswerCategoryShowsWhileAnswerEditingIsAllowed() throws Exception {
        // On tab 0 the right side of the split pane holds the answer editor.
        JComponent answers = (JComponent) ((JSplitPane) tab(0)).getRightComponent();
        JLabel topic = find(answers, JLabel.class).stream().filter(l -> "Topic".equals(l.getText())).findFirst().get();
        // The label's parent is the category's panel, whose visibility follows the answer-editing
        // flag.
        assertTrue(topic.getParent().isVisible());
        SwingUtilities.invokeAndWait(() -> doc.getModel().getCategories().get(0).setAnswerEditingAllowed(false));
        assertFalse(topic.getParent().isVisible());
    }

    /** Update Scores estimates with the parameters that training stores: estimating again changes nothing. */
    @Test
    public void updateScoresEstimatesWithTheTrainedParameters() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            SampleModel.addMoreQuestions(doc.getModel());
            // Known starting parameters, so the later check can see training change the first one.
            doc.getModel().getSearcherSessions().get(0).setParameters(new double[] {0.05, 0.05, 0});
            editor.getUpdateScoresAction().actionPerformed(null);
        });
        // Training with an empty list, waiting until it completes.
        doc.getTrainer().startTraining(List.of()).get();
        javax.swing.BoundedRangeModel progress = doc.getLinkEstimatorModel();
        int steps = doc.getModel().getQuestions().getUtterances().size() + 1;
        // Progress ends at the question count plus one; this polls up to 200 times at 50 ms, about
        // ten seconds, until both the maximum and the value reach it.
        for (int i = 0; i < 200 && (progress.getMaximum() != steps || progress.getValue() != steps); i++) {
            Thread.sleep(50);
        }
        List<Float> updated = estimates();
        // The first parameter no longer equals the 0.05 it started with, so training stored new
        // parameters.
        assertNotEquals(0.05, doc.getModel().getSearcherSessions().get(0).getParameters()[0], 0);
        doc.getEstimator().estimate().get();
        assertEquals(updated, estimates());
    }

    /**
     * Estimates for every question and answer pair, questions in the outer loop, so two runs
     * compare element by element.
     */
    private List<Float> estimates() {
        List<Float> estimates = new ArrayList<Float>();
        for (EditorUtterance q : doc.getModel().getQuestions().getUtterances()) {
            for (EditorUtterance a : doc.getModel().getAnswers().getUtterances()) {
                estimates.add(doc.getModel().getLinkValueEstimation(q, a));
            }
        }
        return estimates;
    }

    private java.awt.Container tab(int inIndex) {
        // The editor's first tabbed pane; tab indices 0 to 3 are the ones the tests use.
        return (java.awt.Container) find(editor.getContentPane(), JTabbedPane.class).get(0).getComponentAt(inIndex);
    }

    /** The buttons of the tab with the text, in the order of the tab's parts. */
    private static List<JButton> buttons(java.awt.Container inTab, String inText) {
        return find(inTab, JButton.class).stream().filter(b -> inText.equals(b.getText())).collect(java.util.stream.Collectors.toList());
    }

    private JTable table(String inName) {
        return find(editor.getContentPane(), JTable.class).stream().filter(t -> inName.equals(t.getName())).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> find(java.awt.Container inContainer, Class<T> inClass) {
        List<T> found = new ArrayList<T>();
        for (java.awt.Component c : inContainer.getComponents()) {
            if (inClass.isInstance(c)) {
                found.add((T) c);
            }
            if (c instanceof java.awt.Container) {
                found.addAll(find((java.awt.Container) c, inClass));
            }
        }
        return found;
    }
}
