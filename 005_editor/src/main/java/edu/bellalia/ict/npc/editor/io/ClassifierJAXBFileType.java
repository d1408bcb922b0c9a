/*
 * Imports and exports the question and answer lists, with their links, as JAXB-bound XML of a
 * Database of utterances. Reading appends the file's answers and then its questions to the model's
 * lists, and turns each question's link fields into index-based links passed to addLinkValues.
 * Writing numbers utterances by list position so that link fields can name answers by that id.
 * Accounts are not part of this format, and both account methods throw IOException.
 */
package edu.bellalia.ict.npc.editor.io;

import com.leuski.af.FileType;
import com.leuski.lucene.retrieval.QueryDocumentValueLink;

import edu.bellalia.ict.classifier.model.Database;
import edu.bellalia.ict.classifier.model.ObjectFactory;
import edu.bellalia.ict.classifier.model.Utterance;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.NetworkIdentity;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * The classifier XML: every question and answer as an utterance with the fields "type"
 * (question or answer) and, on questions, "link" (an answer's id, then ":" and the link value).
 * Ids are "q" or "a" and the index in the list.
 */
public class ClassifierJAXBFileType extends ModelFileType {

    public ClassifierJAXBFileType() {
        super(FileType.Role.EDITOR, "xml");
    }

    @Override
    public String getDescription() {
        return "Classifier XML";
    }

    /**
     * A new context bound to Database is made on every read and write; JAXBException is wrapped so
     * callers deal only with IOException.
     */
    private static JAXBContext context() throws IOException {
        try {
            return JAXBContext.newInstance(Database.class);
        } catch (JAXBException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public ModelReader getReader(Component inParentComponent) {
        return new Reader();
    }

    @Override
    public ModelWriter getWriter(Component inParentComponent) {
        return new Writer();
    }

    private static class Reader extends ModelReader {
        @Override
        public void readModel(InputStream inInputStream, EditorModel inModel) throws IOException {
            Database db;
            try {
                db = (Database) context().createUnmarshaller().unmarshal(inInputStream);
            } catch (JAXBException ex) {
                throw new IOException(ex);
            }
            // Maps each answer's id in the file to its index in the model's answer list. That
            // index counts answers already in the model, so with two answers present the file's
            // first answer gets index 2.
            Map<String, Integer> answers = new HashMap<String, Integer>();
            // Answers are read in a pass of their own so every id is in the map before any
            // question's link is resolved, whatever order the file lists them in.
            for (Utterance u : db.getUtterances()) {
                if ("answer".equals(u.getField("type"))) {
                    answers.put(u.getId(), add(inModel.getAnswers(), u));
                }
            }
            List<QueryDocumentValueLink> links = new ArrayList<QueryDocumentValueLink>();
            for (Utterance u : db.getUtterances()) {
                if ("question".equals(u.getField("type"))) {
                    int q = add(inModel.getQuestions(), u);
                    for (Utterance.Field f : u.getFields()) {
                        if (f.getName().equals("link")) {
                            // A value such as "a3:1" gives the answer id "a3" and the link value
                            // 1; the value must fit a byte, -128 to 127, or parseByte throws
                            // NumberFormatException.
                            String[] idValue = f.getValue().split(":");
                            links.add(new QueryDocumentValueLink(q, answers.get(idValue[0]), Byte.parseByte(idValue[1])));
                        }
                    }
                }
            }
            // Links are added only after every question exists, since addLinkValues finds both
            // ends by index in the two lists.
            inModel.addLinkValues(links);
        }

        /**
         * Keeps only the text of the XML utterance and returns its index, which is the list size
         * less one after the append.
         */
        private static int add(EditorUtteranceList inList, Utterance inUtterance) {
            EditorUtterance eu = new EditorUtterance(inUtterance.getText(), null);
            inList.getUtterances().add(eu);
            return inList.getUtterances().size() - 1;
        }

        @Override
        public void readAccounts(InputStream inInputStream, NetworkIdentity inNetworkIdentity) throws IOException {
            throw new IOException("The classifier XML holds no accounts");
        }
    }

    /**
     * Writes the classifier XML; its static methods copy an utterance into an XML utterance.
     */
    public static class Writer extends ModelWriter {

        /**
         * Copies the id, the text and the speaker's string form, or null when there is no speaker;
         * writeModel overwrites the id straight after with a positional one.
         */
        public static Utterance copyUtterance(EditorUtterance inFrom, Utterance ioTo) {
            ioTo.setId(inFrom.getID());
            ioTo.setText(inFrom.getText());
            ioTo.setSpeaker(inFrom.getSpeaker() == null ? null : inFrom.getSpeaker().toString());
            return ioTo;
        }

        public static void copyField(EditorUtterance inFrom, Utterance ioTo, String inName, Object inValue) {
            // String.valueOf turns a null value into the text "null".
            ioTo.getFields().add(new Utterance.Field(inName, String.valueOf(inValue)));
        }

        @Override
        public void writeModel(OutputStream inOutputStream, EditorModel inModel) throws IOException {
            ObjectFactory of = new ObjectFactory();
            Database db = of.createDatabase();
            List<EditorUtterance> questions = inModel.getQuestions().getUtterances();
            List<EditorUtterance> answers = inModel.getAnswers().getUtterances();
            // Questions are held back in qs while their link fields are added, then appended, so
            // the file lists every answer before any question.
            List<Utterance> qs = new ArrayList<Utterance>();
            for (int i = 0; i < questions.size(); i++) {
                Utterance u = copyUtterance(questions.get(i), of.createUtterance());
                // Positional ids let "a" plus a link's document index name the right answer: a
                // link from question 2 to answer 5 with value 1 becomes the field "a5:1" on q2.
                u.setId("q" + i);
                copyField(questions.get(i), u, "type", "question");
                qs.add(u);
            }
            for (int i = 0; i < answers.size(); i++) {
                Utterance u = copyUtterance(answers.get(i), of.createUtterance());
                u.setId("a" + i);
                copyField(answers.get(i), u, "type", "answer");
                db.getUtterances().add(u);
            }
            // getLinkMap leaves out links to answers no longer in the list, so every link's answer
            // has an id in the file.
            for (QueryDocumentValueLink l : inModel.getLinkMap()) {
                copyField(questions.get(l.getQueryID()), qs.get(l.getQueryID()), "link", "a" + l.getDocumentID() + ":" + l.getValue());
            }
            db.getUtterances().addAll(qs);
            try {
                Marshaller m = context().createMarshaller();
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
                m.marshal(db, inOutputStream);
            } catch (JAXBException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public void writeAccounts(OutputStream inOutputStream, NetworkIdentity inNetworkIdentity) throws IOException {
            throw new IOException("The classifier XML holds no accounts");
        }
    }
}
