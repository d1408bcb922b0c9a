/*
 * Builds the sample character as a plist map, encodes the map to bytes, and reads or writes
 * EditorModel instances through the plist file type, so tests can go from map to bytes to model
 * and back to text. The six questions come in pairs: question i links to answer i/2 with value 6.
 * Every question belongs to speaker 1 and every answer to speaker 0.
 */
package edu.bellalia.ict.npc.editor.io;

import com.leuski.af.model.ManagedObjectContext;
import com.leuski.io.plist.PlistEncoder;

import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small character in the plist format, some keys under their old names: Anna answers a
 * visitor; two questions link to each answer.
 */
public class SampleModel {
    public static final String[] QUESTIONS = {"What is your name?", "Who are you?", "Where do you live?", "Where is your home?",
            "How old are you?", "What is your age?"};
    public static final String[] ANSWERS = {"My name is Anna.", "I live in Paris.", "I am twenty years old."};
    /** More questions of the visitor, each with the index of its answer: with them, training finds better weights. */
    public static final String[][] MORE_QUESTIONS = {{"tell me your name", "0"}, {"what is your name please", "0"}, {"your name", "0"},
            {"what city is your home", "1"}, {"do you live in paris", "1"}, {"where do you live now", "1"},
            {"tell me your age", "2"}, {"are you old", "2"}, {"what is your age please", "2"}};

    /**
     * Returns a mutable HashMap, so tests can replace entries such as version, map or questions
     * before encoding. The nested lists and maps come from List.of and Map.of and cannot be
     * changed, so tests copy them first.
     */
    public static Map<String, Object> plist() {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("version", 4);
        // The two speakers spell the first-name key differently, and the second names the first as
        // its parent by index.
        m.put("speakers", List.of(Map.of("first_name", "Anna", "last_name", "Guide", "class", "edu.bellalia.ict.npc.editor.model.Person"),
                Map.of("firstName", "Visitor", "class", "edu.bellalia.ict.npc.editor.model.Person", "parent", 0)));
        // The top key here is category, and the second token has no id.
        m.put("category", List.of(Map.of("id", "topic", "name", "Topic", "tokens", List.of(Map.of("name", "personal", "id", "p"), Map.of("name", "work")))));
        List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < QUESTIONS.length; i++) {
            questions.add(Map.of("question", QUESTIONS[i], "speaker", 1));
            // Integer division pairs the questions: 0 and 1 link to answer 0, 2 and 3 to answer 1,
            // and 4 and 5 to answer 2.
            links.add(Map.of("qid", i, "aid", i / 2, "value", 6));
        }
        List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
        for (String a : ANSWERS) {
            // Every answer carries token index 0, the personal token.
            answers.add(Map.of("answer", a, "speaker", 0, "tokens", List.of(0)));
        }
        m.put("questions", questions);
        m.put("answers", answers);
        m.put("map", links);
        m.put("searchers", List.of(Map.of("qid", 1, "aid", 0, "param", "0.5 0.5 0")));
        return m;
    }

    /**
     * Adds MORE_QUESTIONS to the model directly rather than to the plist. Each question is spoken
     * by the second speaker and linked with value 6 to the answer whose index is the pair's second
     * element; for example, "what city is your home" links to answer 1.
     */
    public static void addMoreQuestions(EditorModel ioModel) {
        for (String[] q : MORE_QUESTIONS) {
            EditorUtterance u = new EditorUtterance(q[0], ioModel.getSpeakers().get(1));
            ioModel.getQuestions().getUtterances().add(u);
            ioModel.setLinkValue(u, ioModel.getAnswers().getUtterances().get(Integer.parseInt(q[1])), (byte) 6);
        }
    }

    public static byte[] bytes(Object inPlist) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PlistEncoder.writePlist(out, inPlist);
        return out.toByteArray();
    }

    public static EditorModel read(byte[] inPlist) throws IOException {
        return read(inPlist, new EditorModel(new ManagedObjectContext()));
    }

    /**
     * Reads into the given model, so callers can import into an existing model or into one that
     * already has a dialog manager.
     */
    public static EditorModel read(byte[] inPlist, EditorModel ioModel) throws IOException {
        new PlistModelFileType().getReader(null).readModel(new ByteArrayInputStream(inPlist), ioModel);
        return ioModel;
    }

    public static String write(EditorModel inModel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PlistModelFileType().getWriter(null).writeModel(out, inModel);
        // Decodes the written bytes as UTF-8, so tests can compare the output as text.
        return out.toString("UTF-8");
    }
}
