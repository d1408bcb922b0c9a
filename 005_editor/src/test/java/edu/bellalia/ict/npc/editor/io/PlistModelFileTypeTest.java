/*
 * Tests reading and writing editor models in the plist format with SampleModel's data. A model
 * that has been read must have the expected speakers, utterances, links, annotations, tokens and
 * searcher sessions. Writing it, reading that back and writing again must give identical text.
 * Further tests cover a stored script reaching a dialog manager the model already has, refusal of
 * a newer format version, the first of two duplicate links winning, importing into an existing
 * model by matching categories, tokens and utterances, finding questions that share a text, and
 * the classifier XML format written and read back.
 */
package edu.bellalia.ict.npc.editor.io;

import static org.junit.Assert.*;

import edu.bellalia.ict.npc.editor.dialog.script.ScriptableDialogManager;
import edu.bellalia.ict.npc.editor.dialog.script.ScriptableDialogManagerProvider;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorToken;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.Person;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlistModelFileTypeTest {

    @Test
    public void readAndWrittenBackEqual() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        assertEquals(2, model.getSpeakers().size());
        Person anna = model.getSpeakers().get(0);
        assertEquals("Anna Guide", anna.getName());
        // The second speaker's parent index 0 resolves to the first speaker object itself.
        assertSame(anna, model.getSpeakers().get(1).getParent());
        // Question 3 is the fourth entry of QUESTIONS; its speaker index 1 resolves to the second
        // speaker.
        EditorUtterance question = model.getQuestions().getUtterances().get(3);
        assertEquals("Where is your home?", question.getText());
        assertSame(model.getSpeakers().get(1), question.getSpeaker());
        EditorUtterance answer = model.getAnswers().getUtterances().get(1);
        // SampleModel links question i to answer i/2, so question 3 links to answer 1 with value
        // 6.
        assertEquals(6, model.getLinkValue(question, answer));
        // The answer's token index 0 resolves to the first token of the first category, the one
        // named personal.
        assertEquals("personal", answer.getAllAnnotations().get(0).getName());
        // This token has no id in the plist, so its ID is expected to come from its name.
        EditorToken work = (EditorToken) model.getCategories().get(0).getTokens().get(1);
        assertEquals("work", work.getID());
        // The single searcher entry becomes one searcher session whose sender is the second
        // speaker.
        assertEquals(1, model.getSearcherSessions().size());
        assertSame(model.getSpeakers().get(1), model.getSearcherSessions().get(0).getSender());

        String written = SampleModel.write(model);
        String again = SampleModel.write(SampleModel.read(written.getBytes(StandardCharsets.UTF_8)));
        // Two written texts are compared rather than the input, because the input uses some older
        // key names; this checks that writing is stable.
        assertEquals(written, again);
    }

    /** The stored script goes to the dialog manager that a document's model already has. */
    @Test
    public void storedScriptReachesTheModelsDialogManager() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        // A manager made for the first model holds the script settings that are written out with
        // that model.
        ScriptableDialogManager stored = (ScriptableDialogManager) new ScriptableDialogManagerProvider().createDialogManager(model);
        stored.setScriptText("// mine");
        stored.setUseScriptFile(true);
        stored.setScriptFileLocation(URI.create("script.groovy"));
        EditorModel read = new EditorModel(new com.leuski.af.model.ManagedObjectContext());
        // The target model gets its own manager before reading, and the read must fill that
        // manager rather than replace it.
        ScriptableDialogManager current = (ScriptableDialogManager) new ScriptableDialogManagerProvider().createDialogManager(read);
        SampleModel.read(SampleModel.write(model).getBytes(StandardCharsets.UTF_8), read);
        assertSame(current, read.getDialogManager());
        assertEquals("// mine", current.getScriptText());
        assertTrue(current.isUseScriptFile());
        assertEquals(URI.create("script.groovy"), current.getScriptFileLocation());
    }

    @Test
    public void newerVersionRefused() throws Exception {
        Map<String, Object> plist = SampleModel.plist();
        // Version 5 is above the 4 that the sample uses, so reading must fail with an IOException
        // whose message contains "new".
        plist.put("version", 5);
        try {
            SampleModel.read(SampleModel.bytes(plist));
            fail("version 5 read");
        } catch (IOException ex) {
            assertTrue(ex.getMessage().contains("new"));
        }
    }

    @Test
    public void repeatedLinkKeepsTheFirst() throws Exception {
        Map<String, Object> plist = SampleModel.plist();
        List<Object> links = new ArrayList<Object>((List<?>) plist.get("map"));
        // Adds a second link for question 0 and answer 0, with value 2, after the sample's link
        // with value 6.
        links.add(Map.of("qid", 0, "aid", 0, "value", 2));
        plist.put("map", links);
        EditorModel model = SampleModel.read(SampleModel.bytes(plist));
        // The earlier value 6 survives, and the question still has only one link.
        assertEquals(6, model.getLinkValue(model.getQuestions().getUtterances().get(0), model.getAnswers().getUtterances().get(0)));
        assertEquals(1, model.getQuestions().getUtterances().get(0).getLinks().size());
    }

    @Test
    public void importMatchesCategoryTokensAndUtterances() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        EditorCategory topic = model.getCategories().get(0);
        EditorToken personal = (EditorToken) topic.getTokens().get(0);
        // The import names the existing category and token but gives the token a different ID. It
        // also adds an answer with the existing third answer's text and token 0, but with no
        // speaker.
        Map<String, Object> more = Map.of("categories", List.of(Map.of("name", "Topic", "tokens", List.of(Map.of("name", "personal", "ID", "other")))),
                "answers", List.of(Map.of("answer", "I am twenty years old.", "tokens", List.of(0))));
        SampleModel.read(SampleModel.bytes(more), model);
        assertEquals(1, model.getCategories().size());
        assertEquals(2, topic.getTokens().size());
        // Matching by name keeps one category with two tokens, and the existing token keeps its ID
        // p.
        assertEquals("p", personal.getID());
        // the speaker differs (the default speaker), so the answer is a new one
        assertEquals(4, model.getAnswers().getUtterances().size());
        // The new answer's token index 0 resolves to the existing personal token rather than to a
        // new one.
        assertSame(personal, model.getAnswers().getUtterances().get(3).getAllAnnotations().get(0));
    }

    @Test
    public void sharedQuestionTextsFound() throws Exception {
        Map<String, Object> plist = SampleModel.plist();
        List<Object> questions = new ArrayList<Object>((List<?>) plist.get("questions"));
        // Adds "who are you", which differs from question 1 only in case and punctuation.
        questions.add(Map.of("question", "who are you", "speaker", 1));
        plist.put("questions", questions);
        EditorModel model = SampleModel.read(SampleModel.bytes(plist));
        List<EditorUtterance> shared = model.getQuestions().getUtterancesWithSharedTexts().getUtterances();
        // Both it and the stored "Who are you?" count as sharing a text, with the stored one
        // first.
        assertEquals(2, shared.size());
        assertEquals("Who are you?", shared.get(0).getText());
    }

    @Test
    public void classifierXmlWrittenAndRead() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClassifierJAXBFileType xml = new ClassifierJAXBFileType();
        xml.getWriter(null).writeModel(out, model);
        // The XML holds each answer's text in a text element.
        assertTrue(out.toString("UTF-8").contains("<text>I live in Paris.</text>"));
        EditorModel read = new EditorModel(new com.leuski.af.model.ManagedObjectContext());
        xml.getReader(null).readModel(new ByteArrayInputStream(out.toByteArray()), read);
        // Reading the XML into a fresh model restores all six questions, and question 4 keeps its
        // link to answer 2 (4/2) with value 6.
        assertEquals(6, read.getQuestions().getUtterances().size());
        assertEquals("How old are you?", read.getQuestions().getUtterances().get(4).getText());
        assertEquals(6, read.getLinkValue(read.getQuestions().getUtterances().get(4), read.getAnswers().getUtterances().get(2)));
        assertEquals(model.getLinkMap().size(), read.getLinkMap().size());
    }
}
