/*
 * Reads and writes the editor's model as a property list: a reader decodes a plist map and
 * rebuilds speakers, categories with their tokens, questions, answers, links, searcher sessions,
 * providers and flags into an EditorModel, and a writer walks an EditorModel to build a map of the
 * same shape and encodes it. Both sides replace object references with integer indexes, so
 * speakers, tokens and utterances are numbered in a fixed order on write and rebuilt in that same
 * order on read. On the read side this forces speakers and categories to be parsed before
 * utterances, and utterances before links and searcher sessions. The reader also renames keys and
 * class names found in older files before applying them. A network identity's accounts use the
 * same reader and writer as a separate plist holding only an "accounts" list.
 */
package edu.bellalia.ict.npc.editor.io;

import com.leuski.af.Application;
import com.leuski.af.FileType;
import com.leuski.af.model.ManagedObjectContext;
import com.leuski.io.plist.PlistDecoder;
import com.leuski.io.plist.PlistEncoder;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.lucene.retrieval.QueryDocumentValueLink;
import com.leuski.util.Misc;

import edu.bellalia.ict.dialog.model.Category;
import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.dialog.DialogManagerFactory;
import edu.bellalia.ict.npc.editor.dialog.DialogManagerProvider;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorToken;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.model.EvaluationFrameworkFactory;
import edu.bellalia.ict.npc.editor.model.EvaluationFrameworkProvider;
import edu.bellalia.ict.npc.editor.model.Link;
import edu.bellalia.ict.npc.editor.model.NetworkIdentity;
import edu.bellalia.ict.npc.editor.model.Person;
import edu.bellalia.ict.npc.editor.model.SearcherSession;
import edu.bellalia.ict.npc.editor.model.classifier.ClassifierFactory;
import edu.bellalia.ict.npc.editor.model.classifier.ClassifierProvider;
import edu.bellalia.ict.npc.editor.model.report.ReportGeneratorFactory;
import edu.bellalia.ict.npc.editor.model.report.ReportGeneratorProvider;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * File type for plist models. Each getReader and getWriter call returns a new object, and both
 * objects keep per-call working state in fields that the read and write methods reset at their
 * start.
 */
public class PlistModelFileType extends ModelFileType {

    public PlistModelFileType() {
        super(FileType.Role.EDITOR, "plist");
    }

    @Override
    public ModelReader getReader(Component inParentComponent) {
        // A new reader per call, so the speaker map, token list and target model of one read are
        // not shared with another reader.
        return new PlistModelReader();
    }

    @Override
    public ModelWriter getWriter(Component inParentComponent) {
        // A new writer per call, so its speaker and token numbering starts empty.
        return new PlistModelWriter();
    }

    /**
     * Reads the plist file named by the first argument
     * and writes it out via System.out
     */
    public static void main(String[] args) {
        try {
            ModelFileType fileType = new PlistModelFileType();

            ModelFileType.ModelReader reader = fileType.getReader(null);
            EditorModel model =
                    new EditorModel(new ManagedObjectContext());

            // args[0] must be present; with no arguments the ArrayIndexOutOfBoundsException is
            // caught and printed below. The path is turned into a file URL before reading.
            reader.readModel((new File(args[0])).toURI().toURL(), model);

            ModelFileType.ModelWriter writer = fileType.getWriter(null);
            // Writing the freshly read model back out shows the current format, with old keys
            // already renamed by the reader.
            writer.writeModel(System.out, model);
        } catch (Throwable t) {
            // Every failure, read or write, is only printed, so the program still ends normally.
            t.printStackTrace();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    //
    // Magic constants for the file format
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////
    private interface PlistModelConstants {
        // general
        public static final String kPlistFieldTokens = "tokens";
        /**
         * Holds a speaker index into the saved speaker list. The writer leaves it out for the
         * default speaker, and the reader maps a missing value back to the default speaker.
         */
        public static final String kPlistFieldSpeaker = "speaker";

        // links
        public static final String kPlistFieldLinkMap = "map";
        /**
         * "qid" and "aid" are shared by two kinds of entry: in link entries they are positions in
         * the question and answer lists, in searcher session entries they are sender and addressee
         * speaker indexes.
         */
        public static final String kPlistFieldQuestionID = "qid";
        public static final String kPlistFieldAnswerID = "aid";
        /**
         * The link value is stored as a number and narrowed to a byte when read.
         */
        public static final String kPlistFieldValue = "value";

        // search sessions
        public static final String kPlistFieldParam = "param";

        // input: general
        public static final String kPlistFieldAccounts = "accounts";

        // input: utterances
        public static final String kPlistFieldAnswerFormat = "answer_format";
        /**
         * The format entries hold processor provider class names; older files may hold analyzer
         * class names, which parseTextFormat rewrites.
         */
        public static final String kPlistFieldQuestionFormat = "question_format";

        // dialog
        public static final String kPlistFieldDialogManager =
                "dialog_manager";

        // special
        public static final String kPlistFieldClass = "class";
        /**
         * A file whose version exceeds 4 is refused by parsePlist; a file with no version entry is
         * read and treated as an older format.
         */
        public static final String kPlistFieldVersion = "version";
        public static final int kPlistCurrentVersion = 4;
    }

    /**
     * Keys found in older files. The reader moves each value under its current key with
     * fixMapEntry before applying properties, so old and new files end up setting the same
     * properties.
     */
    private interface OldPlistModelConstants {
        // general
        public static final String kPlistFieldExternalID = "bid";
        /**
         * Renamed to "ID" for categories and tokens; "bid" is renamed to "ID" for utterances.
         */
        public static final String kPlistFieldID = "id";
        public static final String kPlistFieldColor = "color";

        // utterance text
        public static final String kPlistFieldQuestionText = "question";
        /**
         * Renamed to "text" inside each question or answer entry, depending on which list is being
         * parsed.
         */
        public static final String kPlistFieldAnswerText = "answer";

        // input: utterances
        public static final String kPlistFieldQuestionList = "questions";
        /**
         * These two old list keys equal the current top-level keys, so their renaming leaves the
         * map as it was.
         */
        public static final String kPlistFieldAnswerList = "answers";

        // input: categories
        public static final String kPlistFieldCategoriesList = "category";

        // input: speakers
        public static final String kPlistFieldSpeakerMap = "speakers";
        /**
         * Renamed to the person properties "firstName", "lastName" and "avatarData" in
         * parseSpeaker.
         */
        public static final String kPlistFieldFirstName = "first_name";
        public static final String kPlistFieldLastName = "last_name";
        public static final String kPlistFieldAvatar = "avatar";
        /**
         * Renamed to "searcherSessions" at the top level.
         */
        public static final String kPlistFieldSearchers = "searchers";
    }

    /**
     * Reader side. parsePlist sets mModel and mNow, and the parse methods then share the speaker
     * index map and the token list while filling that model; readAccounts uses none of this state.
     */
    private class PlistModelReader extends ModelReader
    implements PlistModelConstants, OldPlistModelConstants {

        /**
         * Maps each speaker's position in the file to its index in the model's speaker list.
         * Created lazily by getSpeakers and cleared at each readModel, so indexes from one file
         * never resolve against another.
         */
        private Map<Integer, Integer> mSpeakers = null;
        /**
         * Taken once per parse and set as each new utterance's modified date before the stored
         * properties are applied.
         */
        private Date mNow;
        private EditorModel mModel;
        /**
         * Every token met while parsing categories, in file order, which is the order the writer
         * numbered them; the "tokens" index lists of utterances point into this list.
         */
        private List<Token> mTokens;

        @Override
        public void readModel(InputStream inInputStream, EditorModel inModel)
        throws IOException {

            // Clears speaker numbering left from an earlier read by this reader.
            mSpeakers = null;

            // The root of the decoded plist must be a map; a list or scalar root is rejected as an
            // IOException.
            Object o = PlistDecoder.readPlist(inInputStream);
            if (!(o instanceof Map)) {
                throw new IOException("plist is not a map");
            }

            // A fresh list each read, so token index 0 always means the first token of this file.
            mTokens = new ArrayList<Token>();

            // parsePlist stores the model in mModel, which the other parse methods rely on.
            parsePlist((Map) o, inModel);
        }

        @Override
        public void readAccounts(InputStream inInputStream,
                NetworkIdentity inNetworkIdentity)
        throws IOException {

            // Only the "accounts" entry is read and any other top-level key is ignored; a missing
            // entry adds nothing.
            Object o = PlistDecoder.readPlist(inInputStream);
            if (!(o instanceof Map)) {
                throw new IOException("plist is not a map");
            }
            // The accounts are appended to inNetworkIdentity's existing list rather than replacing
            // it.
            parseAccounts((List<Map<String, Object>>) ((Map) o)
                                                              .get(kPlistFieldAccounts),
                          inNetworkIdentity);
        }

        /**
         * Lazily creates the file-to-model speaker index map on first use after a reset.
         */
        private Map<Integer, Integer> getSpeakers() {
            if (mSpeakers == null) {
                mSpeakers = new HashMap<Integer, Integer>();
            }
            return mSpeakers;
        }

        /**
         * Turns a stored speaker index into a Person. A null id, which the writer produces for the
         * default speaker or no speaker, resolves to the model's default speaker.
         */
        private Person getSpeakerForID(Object inID) {
            if (inID == null) {
                return mModel.getDefaultSpeaker();
            }

            // The id may arrive as a number or as a numeric string from older files.
            int id = getCompatibleInt(inID);
            // Translates the file index into a model index through the map built by parseSpeaker;
            // for example, file speaker 1 that matched existing model speaker 4 resolves to index
            // 4.
            int idx = getSpeakers().get(id);

            return mModel.getSpeakers().get(idx);
        }

        /**
         * This translates analyzer class names from older files into processor provider class
         * names. For example, "edu.bellalia.ict.saso.framebank.TextAnalyzer" becomes
         * TextProcessorProvider. Null and unknown names are returned unchanged.
         */
        private String parseTextFormat(String inClassName) {
            if (inClassName == null) {
                return inClassName;
            }
            // Looks the name up in the static table of old analyzer names shared with the rest of
            // the program.
            Map<String, String> map = getAnalyzerNameToProcessorProviderNameMap();

            if (map.containsKey(inClassName)) {
                return map.get(inClassName);
            }
            return inClassName;
        }

        /**
         * Adds one account per entry. Entries with no "class" key are skipped here, and entries
         * whose account cannot be built come back null from parseAccount and are skipped as well.
         */
        private void parseAccounts(List<Map<String, Object>> inList,
                NetworkIdentity inNetworkIdentity) {
            if (inList == null) {
                return;
            }

            for (Map<String, Object> m : inList) {
                final String className =
                        (String) m.get(kPlistFieldClass);
                if (className == null) {
                    continue;
                }

                Account a = parseAccount(m, inNetworkIdentity);
                if (a != null) {
                    inNetworkIdentity.getAccounts().add(a);
                }
            }
        }

        /**
         * Builds an account from its stored map: the class name is rewritten from older package
         * names to the current server packages, the class is instantiated through its public
         * no-argument constructor, inserted into the identity's managed object context, and then
         * given the stored property values.
         */
        private Account parseAccount(Map<String, Object> inMap,
                NetworkIdentity inNetworkIdentity) {
            if (inMap == null) {
                return null;
            }

            String className =
                    (String) inMap.get(kPlistFieldClass);
            if (className == null) {
                return null;
            }

            // Any failure, such as an unknown class, a class that is not an Account, a missing
            // constructor or a property error, is logged and returns null, so one bad entry does
            // not stop the remaining accounts from loading.
            try {
                // Rename the elvin classes used by saved scripts to the new names (directly into
                // the server .net.ipc package).
                className =
                        className.replaceAll("edu\\.usc\\.ict\\.npc\\.editor\\.net\\.elvin\\.",
                                "edu.bellalia.ict.npc.server.net.ipc.");

                // Map the classes from the editor .net package
                // to the .server.net package.
                className =
                        className.replaceAll("edu\\.usc\\.ict\\.npc\\.editor\\.net\\.",
                                "edu.bellalia.ict.npc.server.net.");

                // The class must be a subtype of Account; loadClass throws otherwise and the catch
                // below handles it.
                Account a =
                        loadClass(className, Account.class).getConstructor().newInstance();

                // The object joins the identity's context before its properties are set.
                inNetworkIdentity.getManagedObjectContext().insertObject(a);

                a.setValuesForProperties(inMap);

                return a;
            } catch (Throwable t) {
                Application.logThrowable(t);
                return null;
            }
        }

        /**
         * Loads a class by name through this file type's class loader without running its static
         * initializer, and checks that it extends inBaseClass; asSubclass throws
         * ClassCastException when it does not.
         */
        private <T> Class<? extends T> loadClass(String inClassName,
                Class<T> inBaseClass) throws ClassNotFoundException {
            return Class.forName(inClassName, false,
                                 PlistModelFileType.class.getClassLoader())
                        .asSubclass(inBaseClass);
        }

        /**
         * Linear search of the model's speakers for the first whose name equals inName; returns
         * its index, or -1 when none matches. inName must not be null.
         */
        private int speakerIndexWithName(String inName) {

            for (int i = 0; i < mModel.getSpeakers().size(); i++) {
                if (inName.equals(mModel.getSpeakers().get(i).getName())) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Dialog session manager class used when a file names no dialog manager, provided that
         * class can be loaded.
         */
        private static final String kBlackwellDialogSessionManagerClassName =
                "edu.bellalia.ict.npc.editor.dialog.blackwell.BlackwellDialogSessionManager";

        /**
         * Creates one speaker from its stored map and records where it lives in the model. With no
         * "class" key a default person class is used; if that class cannot be loaded or built, a
         * plain Person is used instead.
         */
        private void parseSpeaker(Map<String, Object> inMap, int inIndex) {
            final String personClassName =
                    (inMap.get(kPlistFieldClass) == null) ? "edu.bellalia.ict.npc.editor.dialog.blackwell.BlackwellPerson"
                                                         : inMap.get(kPlistFieldClass)
                                                                .toString();

            Person p;
            try {
                p = loadClass(personClassName, Person.class).getConstructor()
                                                                              .newInstance();
            } catch (Throwable ex) {
                Application.logThrowable(ex);
                p = new Person();
            }

            // Older key names are moved to the current property names before the values are
            // applied.
            fixMapEntry(inMap, kPlistFieldAvatar, "avatarData");
            fixMapEntry(inMap, kPlistFieldFirstName, "firstName");
            fixMapEntry(inMap, kPlistFieldLastName, "lastName");

            // Only the person's persistent attributes are taken from the map; other keys, such as
            // "parent" and "accounts", are handled separately.
            p.setValuesForProperties(inMap, p.getPersistentAttributes());
            // A speaker's nested accounts go into that speaker's own network identity.
            parseAccounts((List<Map<String, Object>>) inMap.get(kPlistFieldAccounts),
                          p.getNetworkIdentity());

            // A speaker the model already holds is reused; otherwise it is inserted into the
            // context and appended. For example, with three speakers already in the model, a new
            // file speaker 0 is appended at index 3 and recorded as 0 to 3.
            int idx = mModel.indexOfSpeaker(p);
            if (idx < 0) {
                mModel.getManagedObjectContext().insertObject(p);
                idx = mModel.getSpeakers().size();
                mModel.getSpeakers().add(p);
            }

            getSpeakers().put(inIndex, idx);
        }

        /**
         * Two passes over the same list: the first creates or matches every speaker and fills the
         * index map, so the second can resolve a "parent" index that points to any speaker,
         * including one stored later in the list.
         */
        private void parseSpeakers(List<Map<String, Object>> inList) {
            if (inList == null) {
                return;
            }

            int idx = 0;
            for (Map<String, Object> m : inList) {
                parseSpeaker(m, idx);
                idx++;
            }

            idx = 0;
            for (Map<String, Object> m : inList) {
                // The parent is a file index; when the key is missing, getSpeakerForID returns the
                // default speaker, which then becomes the parent.
                Integer parentIndex =
                        (Integer) m.get("parent");
                // idx is the file position; the map built in the first pass gives the model index.
                Person p =
                        mModel.getSpeakers().get(getSpeakers().get(idx));
                Person parent = getSpeakerForID(parentIndex);

                p.setParent(parent);

                idx++;
            }
        }

        /**
         * Builds one utterance from its map. The text key ("question" or "answer") becomes "text"
         * and "bid" becomes "ID" before the stored values are applied.
         */
        private EditorUtterance parseUtterance(Map<String, Object> inMap,
                String inTextKey) {
            fixMapEntry(inMap, inTextKey, "text");
            fixMapEntry(inMap, kPlistFieldExternalID,
                        "ID");

            EditorUtterance p = new EditorUtterance();

            // Empty text and the parse time are set first, so they remain only when the map has no
            // value for them.
            p.setText(""); // default, for missing text
            p.setModified(mNow);

            p.setValuesForProperties(inMap, p.getPersistentAttributes());
            // The speaker is resolved after properties, from the stored speaker index, defaulting
            // to the model's default speaker.
            p.setSpeaker(getSpeakerForID(inMap.get(kPlistFieldSpeaker)));

            // Token indexes point into mTokens, so categories must already have been parsed; for
            // example, [0, 2] annotates with the first and third tokens read.
            if (inMap.get(kPlistFieldTokens) != null) {
                for (int i :
                     (List<Integer>) inMap.get(kPlistFieldTokens)) {
                    p.addAnnotation(mTokens.get(i));
                }
            }
            // The finished utterance joins the model's context after its fields and annotations
            // are set.
            mModel.getManagedObjectContext().insertObject(p);

            return p;
        }

        /**
         * Parses one utterance list and returns a map from each entry's position in the file to
         * the index the UtteranceCollector assigns it in the model list. parseLinkMap uses this
         * map to translate stored link positions.
         */
        private Map<Integer, Integer> parseUtteranceList(List<Map<String, Object>> inList,
                EditorUtteranceList ioModelList,
                String inTextKey)
        throws IOException {
            // A missing list yields an empty map, so links that refer to it find no index.
            Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();

            if (inList == null) {
                return indexMap;
            }

            int count = 0;

            UtteranceCollector collector =
                    new UtteranceCollector(ioModelList, true);

            for (Map<String, Object> m : inList) {
                EditorUtterance u = parseUtterance(m, inTextKey);

                try {
                    // The collector's index need not equal the file position; both are recorded,
                    // for example file entry 5 mapped to whatever index the collector returns for
                    // it.
                    int index = collector.addUtterance(u);
                    indexMap.put(count, index);
                    count++;
                } catch (ParseException ex) {
                    // A parse failure in the collector aborts the whole read as an IOException
                    // that names the utterance text.
                    throw Misc.makeIOException("Failed to parse "
                            + u.getText(), ex);
                }

            }

            // The collector's new utterances are appended after all entries are processed, after
            // whatever the list already held.
            ioModelList.getUtterances()
                       .addAll(ioModelList.getUtterances().size(),
                               collector.getNewUtterances());

            return indexMap;
        }

        // Converts the numeral to int if the number is encoded as a string
        // It is done for backward compatibility with the files that were saved
        // in a previous version
        private int getCompatibleInt(Object inObject) {
            // A null value throws NullPointerException and a non-numeric string throws
            // NumberFormatException; parsePlist wraps both as IOException.
            return (inObject instanceof String) ? Integer.parseInt((String) inObject)
                                               : ((Number) inObject).intValue();
        }

        /**
         * Rebuilds links from entries of question position, answer position and value. Positions
         * go through the maps from parseUtteranceList, the resulting links are gathered in a set,
         * and the set is handed to the model in one call.
         */
        private void parseLinkMap(List<Map<String, Object>> inList,
                Map<Integer, Integer> inQMap,
                Map<Integer, Integer> inAMap) {
            if (inList == null) {
                return;
            }

            Set<QueryDocumentValueLink> map =
                    new HashSet<QueryDocumentValueLink>();
            List<EditorUtterance> questions =
                    mModel.getQuestions().getUtterances();
            List<EditorUtterance> answers =
                    mModel.getAnswers().getUtterances();

            for (Map<String, Object> m : inList) {
                final int qid = getCompatibleInt(m.get(kPlistFieldQuestionID));
                final int aid = getCompatibleInt(m.get(kPlistFieldAnswerID));
                // The stored value is narrowed to a byte, so only values in the byte range keep
                // their number.
                final byte val =
                        ((Number) m.get(kPlistFieldValue)).byteValue();

                // qid and aid are file positions; inQMap and inAMap turn them into model list
                // indexes.
                QueryDocumentValueLink qdvl =
                        new QueryDocumentValueLink(inQMap.get(qid), inAMap
                                                                           .get(aid), val);

                // Check whether this QDVAL describes the relation between 2
                // existing utterances.
                if ((questions.size() >= qdvl
                                           .getQueryID()) && (answers.size() >= qdvl.getDocumentID())) {
                    EditorUtterance question = questions.get(qdvl.getQueryID());
                    EditorUtterance answer = answers.get(qdvl.getDocumentID());
                    Link newLink = new Link(question, answer, val);

                    // When the question already has a matching link with the same value, the entry
                    // adds nothing and is skipped; with a different value it still goes into the
                    // set.
                    int linkIndex = question.getLinks().indexOf(newLink);
                    if (linkIndex >= 0) {
                        // there is a link with the same utterances
                        if (question.getLinks().get(linkIndex).getValue() == newLink.getValue()) {
                            // and this link has the same value
                            // so it's not an error. ignore it
                            continue;
                        }
                    }
                }

                // A second entry equal to one already gathered is logged as severe and not added
                // again.
                if (!map.add(qdvl)) {
                    Application.getLogger().severe("link exists " + qdvl);
                }
            }
            // All gathered links are added to the model together, after every entry has been read.
            mModel.addLinkValues(map);
        }

        /**
         * Restores searcher session parameters. Here "qid" and "aid" are sender and addressee
         * speaker indexes; a session already in the model for the same two Person objects
         * (compared by identity) is reused, otherwise a new one is inserted into the context and
         * appended.
         */
        private void parseSearcherSessions(List<Map<String, Object>> inList)
        throws IOException {
            if (inList == null) {
                return;
            }

            for (Map<String, Object> m : inList) {
                Person sender =
                        getSpeakerForID(m.get(kPlistFieldQuestionID));
                Person addressee =
                        getSpeakerForID(m.get(kPlistFieldAnswerID));

                SearcherSession theSearchSession = null;
                for (SearcherSession ss : mModel.getSearcherSessions()) {
                    if ((ss.getAddressee() == addressee)
                            && (ss.getSender() == sender)) {
                        theSearchSession = ss;
                        break;
                    }
                }

                if (theSearchSession == null) {
                    theSearchSession =
                            new SearcherSession(sender, addressee);

                    mModel.getManagedObjectContext()
                          .insertObject(theSearchSession);

                    mModel.getSearcherSessions().add(theSearchSession);
                }

                // "param" must be present; it is split on runs of whitespace and converted to
                // doubles, so "0.5  1.25" gives two parameters.
                theSearchSession.setParameters(Misc.objectArray2DoubleArray((((String) m.get(kPlistFieldParam))
                                                                                .split("\\s+"))));
            }
        }

        /**
         * Moves a value from an old key to a new one. Nothing happens if the old key is absent; if
         * both keys exist, the old value replaces the new one; if the keys are equal, the map ends
         * as it started.
         */
        private void fixMapEntry(Map<String, Object> inMap, String inOldKey,
                String inNewKey) {
            if (inMap.containsKey(inOldKey)) {
                inMap.put(inNewKey, inMap.remove(inOldKey));
            }
        }

        /**
         * Merges one stored category into the model. An existing category is found by ID, then by
         * name; otherwise a new one is created. Its tokens are then matched or created and
         * appended to mTokens in file order.
         */
        private void parseCategory(Map<String, Object> inMap) {
            fixMapEntry(inMap, kPlistFieldID, "ID");

            // The "ID" key exists only after the rename above in files that use the old "id" key.
            Category oldc =
                    mModel.getCategoryWithID((String) inMap.get("ID"));

            if (oldc == null) {
                oldc =
                        mModel.getCategoryWithName((String) inMap.get("name"));
            }

            EditorCategory c;

            // New category: inserted into the context before its values are set, then appended to
            // the model's list.
            if (oldc == null) {
                c = new EditorCategory();
                mModel.getManagedObjectContext().insertObject(c);

                c.setValuesForProperties(inMap, c.getPersistentAttributes());
                mModel.getCategories().add(c);
            } else {
                c = (EditorCategory) oldc;
                // For an existing category the stored ID is dropped, so the category keeps its
                // current ID while its other properties are updated.
                inMap.remove("ID");

                c.setValuesForProperties(inMap, c.getPersistentAttributes());
            }

            // Each token map gets its old "id" and "color" keys renamed to "ID" and "colorAsInt"
            // before use.
            if (inMap.get(kPlistFieldTokens) != null) {
                List<Map<String, Object>> l =
                        (List<Map<String, Object>>) inMap.get(kPlistFieldTokens);
                for (Map<String, Object> m : l) {
                    fixMapEntry(m, kPlistFieldID, "ID");
                    fixMapEntry(m, kPlistFieldColor, "colorAsInt");

                    String tokenName = (String) m.get("name");
                    String tokenID = (String) m.get("ID");
                    // An empty or missing ID counts as no ID.
                    if (!Misc.nonEmptyString(tokenID)) {
                        tokenID = null;
                    }

                    EditorToken t = null;
                    // Tokens are looked up only in a category that already existed: first by ID,
                    // then by name, then by an ID equal to the stored name.
                    if (oldc != null) {
                        t =
                                (EditorToken) c.tokenWithID(tokenID);
                        if (t == null) {
                            t =
                                    (EditorToken) c.tokenWithName(tokenName);
                            if (t == null) {
                                t =
                                        (EditorToken) c.tokenWithID(tokenName);
                            }
                        }
                    }

                    // New token: a missing name becomes the empty string, and a token with no ID
                    // takes its name as its ID after the stored values are applied, so a token
                    // named "yes" without an ID gets the ID "yes".
                    if (t == null) {
                        if (tokenName == null) {
                            tokenName = "";
                        }
                        t =
                                EditorToken.insertTokenIntoObjectContext(mModel.getManagedObjectContext(),
                                                                         c, tokenID,
                                                                         tokenName);

                        t.setValuesForProperties(m, t.getPersistentAttributes());
                        if (tokenID == null) {
                            t.setID(tokenName);
                        }
                        c.getTokens().add(t);
                    } else {
                        // An existing token keeps its ID; only its other properties are updated.
                        m.remove("ID");
                        t.setValuesForProperties(m, t.getPersistentAttributes());
                    }

                    // Every token, matched or new, is appended so that positions in mTokens follow
                    // the file order used by the utterance token indexes.
                    mTokens.add(t);
                }
            }
        }

        /**
         * Parses the category list in file order, which fixes the token numbering; a missing list
         * adds nothing.
         */
        private void parseCategories(List<Map<String, Object>> inList) {
            if (inList == null) {
                return;
            }

            for (Map<String, Object> m : inList) {
                parseCategory(m);
            }
        }

        private boolean parseBoolean(Object inBool, boolean inDefault) {
            // A missing value yields the default; a value that is not a Boolean throws
            // ClassCastException.
            return (inBool == null) ? inDefault : (Boolean) inBool;
        }

        /**
         * Installs the evaluation framework provider named by the map's "class" key and passes it
         * the whole map as properties. A null map leaves the model's provider unchanged; any
         * failure is logged and the factory's default provider is installed instead.
         */
        private void parseEvaluationFramework(Map<String, Object> inMap) {
            if (inMap == null) {
                return;
            }

            try {
                EvaluationFrameworkProvider provider =
                        EvaluationFrameworkFactory.defaultFactory()
                                                  .providerForIdentifier((String) inMap.get(kPlistFieldClass));
                provider.setProperties(inMap);
                mModel.setEvaluationFrameworkProvider(provider);
            } catch (Throwable t) {
                Application.logThrowable(t);
                mModel.setEvaluationFrameworkProvider(EvaluationFrameworkFactory.defaultFactory()
                                                                                .getDefaultProvider());
            }
        }

        /**
         * Same scheme for the report generator: the "class" identifier selects the provider, the
         * whole map becomes its properties, and any failure installs the factory default.
         */
        private void parseReportGenerator(Map<String, Object> inMap) {
            if (inMap == null) {
                return;
            }

            try {
                ReportGeneratorProvider provider =
                        ReportGeneratorFactory.defaultFactory()
                                              .providerForIdentifier((String) inMap.get(kPlistFieldClass));
                provider.setProperties(inMap);
                mModel.setReportGeneratorProvider(provider);
            } catch (Throwable t) {
                Application.logThrowable(t);
                mModel.setReportGeneratorProvider(ReportGeneratorFactory.defaultFactory()
                                                                        .getDefaultProvider());
            }
        }

        /**
         * Same scheme for the classifier provider, falling back to the classifier factory's
         * default on any failure.
         */
        private void parseClassifier(Map<String, Object> inMap) {
            if (inMap == null) {
                return;
            }

            try {
                ClassifierProvider provider =
                        ClassifierFactory.defaultFactory()
                                         .providerForIdentifier((String) inMap.get(kPlistFieldClass));
                provider.setProperties(inMap);
                mModel.setClassifierProvider(provider);
            } catch (Throwable t) {
                Application.logThrowable(t);
                mModel.setClassifierProvider(ClassifierFactory.defaultFactory()
                                                              .getDefaultProvider());
            }
        }

        /**
         * Fills ioModel from a decoded plist in a fixed order: dialog manager and providers, then
         * speakers, categories, text formats, questions, answers, links, searcher sessions and
         * flags. Each later step depends on indexes or objects created by an earlier one.
         */
        public void parsePlist(Map inPlist, EditorModel ioModel)
        throws IOException {
            // One timestamp for the whole load.
            mNow = new Date();

            mModel = ioModel;

            // The version is read as an Integer; a missing version skips the check.
            Integer v = (Integer) inPlist.get(kPlistFieldVersion);

            if (v != null) {
                if (v > kPlistCurrentVersion) {
                    throw new IOException("The format of the file is new. I cannot read it");
                }
            }

            // Link estimate updating is switched off for the whole load. The finally block
            // restores the remembered setting, or the file's keepingLinkEstimatesUpdated value if
            // parsing got that far.
            boolean computeEstimates = mModel.isKeepingLinkEstimatesUpdated();
            mModel.setKeepingLinkEstimatesUpdated(false);
            mModel.setUpdatingLinkEstimates(false);

            // Top-level keys from older files are moved to their current names, so the code below
            // reads one set of names.
            fixMapEntry(inPlist,
                        OldPlistModelConstants.kPlistFieldSpeakerMap, "speakers");
            fixMapEntry(inPlist,
                        OldPlistModelConstants.kPlistFieldCategoriesList, "categories");
            fixMapEntry(inPlist,
                        OldPlistModelConstants.kPlistFieldQuestionList,
                        "questions");
            fixMapEntry(inPlist,
                        OldPlistModelConstants.kPlistFieldAnswerList,
                        "answers");
            fixMapEntry(inPlist,
                        OldPlistModelConstants.kPlistFieldSearchers,
                        "searcherSessions");

            try {
                // The dialog manager is set up first; a mismatch with the model's current manager
                // aborts the load before anything else is added.
                parseDialogManager((Map) inPlist
                                            .get(kPlistFieldDialogManager));

                parseEvaluationFramework((Map) inPlist.get("evaluationFrameworkProvider"));
                parseReportGenerator((Map) inPlist.get("reportGeneratorProvider"));
                parseClassifier((Map) inPlist.get("classifierProvider"));

                // Speakers must come before utterances and searcher sessions, which refer to them
                // by index.
                parseSpeakers((List<Map<String, Object>>) inPlist.get("speakers"));
                // Categories fill mTokens, which the utterance token indexes point into.
                parseCategories((List<Map<String, Object>>) inPlist.get("categories"));

                // Text formats are set on both lists before their utterances are parsed.
                mModel.getQuestions()
                      .setProcessorProviderClassName(parseTextFormat((String) inPlist
                                                                                     .get(kPlistFieldQuestionFormat)));
                mModel.getAnswers()
                      .setProcessorProviderClassName(parseTextFormat((String) inPlist
                                                                                     .get(kPlistFieldAnswerFormat)));

                // The two position maps from here are needed to translate the link entries.
                Map<Integer, Integer> qMap =
                        parseUtteranceList((List<Map<String, Object>>) inPlist.get("questions"),
                                           mModel.getQuestions(),
                                           kPlistFieldQuestionText);
                Map<Integer, Integer> aMap =
                        parseUtteranceList((List<Map<String, Object>>) inPlist.get("answers"),
                                           mModel.getAnswers(),
                                           kPlistFieldAnswerText);
                parseLinkMap((List<Map<String, Object>>) inPlist.get(kPlistFieldLinkMap),
                             qMap, aMap);

                parseSearcherSessions((List<Map<String, Object>>) inPlist
                                                                          .get("searcherSessions"));

                // Each flag keeps the model's current value when the file has no entry for it.
                mModel.setRecordingQuestions(parseBoolean(inPlist
                                                                  .get("recordingQuestions"),
                                                          mModel.isRecordingQuestions()));

                mModel.setTrainingOnTestQuestions(parseBoolean(inPlist.get("trainingOnTestQuestions"),
                                                               mModel.isTrainingOnTestQuestions()));

                mModel.setLoggingConversations(parseBoolean(inPlist.get("loggingConversations"),
                                                            mModel.isLoggingConversations()));

                computeEstimates =
                        parseBoolean(inPlist
                                             .get("keepingLinkEstimatesUpdated"),
                                     computeEstimates);

            } catch (Throwable t) {
                // Any failure is rethrown as an IOException; the model keeps whatever was added
                // before the failure.
                throw Misc.makeIOException(t);
            } finally {
                // Runs on success and failure alike, so the model never stays with estimate
                // updating turned off.
                mModel.setKeepingLinkEstimatesUpdated(computeEstimates);
            }
        }

        /**
         * Sets up the model's dialog manager from the stored map. With no class named, the default
         * session manager class is used if it can be loaded, and nothing is done if it cannot. If
         * the model already has a manager of the same class, the stored "param" values go to it. A
         * different existing manager in a model that already has speakers aborts the load;
         * otherwise the factory's provider creates a new manager and the stored values are
         * applied.
         */
        private void parseDialogManager(Map<String, Object> inStringObjectMap)
        throws IOException {

            if ((inStringObjectMap == null) || (inStringObjectMap
                                                                 .get(kPlistFieldClass) == null)) {
                // Class.forName with one argument loads and initializes the default class; any
                // Throwable counts as not available.
                boolean noDM = false;
                try {
                    Class.forName(kBlackwellDialogSessionManagerClassName);
                } catch (Throwable t) {
                    noDM = true;
                }
                if (noDM) {
                    return;
                }

                // A new map is made when none was stored, so the code below always finds a "class"
                // entry.
                if (inStringObjectMap == null) {
                    inStringObjectMap = new HashMap<String, Object>();
                }
                inStringObjectMap.put(kPlistFieldClass,
                                      kBlackwellDialogSessionManagerClassName);
            }

            String className = (String) inStringObjectMap.get(kPlistFieldClass);
            try {
                // Loaded without initializing, through this file type's class loader.
                Class clazz = Class.forName(className, false,
                                            PlistModelFileType.class.getClassLoader());

                // "param" holds the manager's persistent property values as written by
                // extractDialogManager; it may be missing.
                Map<String, ?> data =
                        (Map<String, ?>) inStringObjectMap
                                                         .get(PlistModelConstants.kPlistFieldParam);

                // If the model already has a manager of exactly this class, the stored "param"
                // values go to that manager.
                if ((mModel.getDialogManager() != null)
                        && (mModel.getDialogManager()
                                  .getClass() == clazz)) {
                    if (data != null) {
                        mModel.getDialogManager().setValuesForProperties(data,
                                mModel.getDialogManager().getPersistentAttributes());
                    }
                    return;
                }

                DialogManagerProvider provider =
                        DialogManagerFactory.defaultFactory()
                                            .providerForDialogManagerClass(clazz);

                // The model already has a different manager and speakers, so the file cannot
                // replace it; both descriptions, or the bundle's unknown name, go into the error
                // message.
                if ((mModel.getDialogManager() != null)
                        && (mModel.getSpeakers().size() > 0)) {
                    final String unknown =
                            getBundle().getString("dmname_unknown");

                    String storedName = (provider == null) ? unknown
                                                          : provider.getDescription();

                    // Looks up the provider of the model's current manager to name it in the
                    // message.
                    provider =
                            DialogManagerFactory.defaultFactory()
                                                .providerForDialogManagerClass(mModel.getDialogManager()
                                                                                     .getClass());

                    String currentName = (provider == null) ? unknown
                                                           : provider.getDescription();

                    // the stored dialog manager differs from the current one
                    throw new IllegalArgumentException(getBundle().getString("error_dm",
                                                                             new Object[]{storedName,
                                                                             currentName}));
                }

                // No provider is registered for the stored class, so the load fails with the class
                // name.
                if (provider == null) {
                    throw new ClassNotFoundException(clazz.getName());
                }
                DialogSessionManager dm =
                        provider.createDialogManager(mModel);

                // Stored values, when present, are applied to the newly created manager's
                // persistent attributes.
                if (data != null) {
                    dm.setValuesForProperties(data,
                                              dm.getPersistentAttributes());
                }
            } catch (Exception ex) {
                // Every exception in this step, including the mismatch above, reaches the caller
                // as an IOException.
                throw Misc.makeIOException(ex);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    //
    // PROPERTY LIST EXPORT
    //
    // /////////////////////////////////////////////////////////////////////////////////////////


    private static class PlistModelWriter extends ModelWriter
    implements PlistModelConstants {

        // Speaker to ID map for saving Links and Sessions
        private Map<Person, Integer> mSpeakers;
        /**
         * Token to index map filled by extractTokens while categories are written; utterances
         * refer to tokens by these numbers, and annotation tokens missing from it are not written.
         */
        private Map<Token, Integer> mTokens;
        // The EditorModel being saved
        private EditorModel mModel;

        /**
         * Writes the given model as a property list to the stream.
         * @param inModel the EditorModel to be saved
         */
        @Override
        public void writeModel(OutputStream inOutputStream,
                EditorModel inModel) throws IOException {

            // Numbering from a previous write by this writer is cleared, and mModel is set before
            // extraction because the helpers read it.
            mSpeakers = null;
            mTokens = null;
            mModel = inModel;

            Object plist =
                    extractPListFromEditorModel(inModel,
                                                inModel.getDialogManager());
            // The map from extractPListFromEditorModel is encoded in one call; its key order
            // follows HashMap, not the order of the puts.
            PlistEncoder.writePlist(inOutputStream, plist);
        }

        @Override
        public void writeAccounts(OutputStream inOutputStream,
                NetworkIdentity inNetworkIdentity)
        throws IOException {
            // A null account list is dropped by NoNullMap, leaving an empty map in the file.
            NoNullMap m = new NoNullMap();
            m
                    .put(kPlistFieldAccounts,
                         extractAccountList(inNetworkIdentity.getAccounts()));
            PlistEncoder.writePlist(inOutputStream, m);
        }

        /**
         * Lazily creates the speaker index map, seeded so that null and the default speaker both
         * map to null; a lookup for either then yields null and the "speaker", "qid" or "aid" key
         * is left out.
         */
        private Map<Person, Integer> getSpeakers() {
            if (mSpeakers == null) {
                mSpeakers = new HashMap<Person, Integer>();
                mSpeakers.put(null, null);
                mSpeakers.put(mModel.getDefaultSpeaker(), null);
            }
            return mSpeakers;
        }

        /**
         * Lazily creates the token index map.
         */
        private Map<Token, Integer> getTokens() {
            if (mTokens == null) {
                mTokens = new HashMap<Token, Integer>();
            }
            return mTokens;
        }

        /**
         * Builds one utterance entry from its persistent attributes minus "links", since links are
         * written once in the top-level link map. Speaker and annotation tokens are replaced by
         * their indexes.
         */
        private Map<String, Object> extractUtteranceInfo(EditorUtteranceList inList,
                int inIndex) {
            Map<String, Object> e = new NoNullMap();
            EditorUtterance eu = inList.getUtterances().get(inIndex);

            Set<String> keys = eu.getPersistentAttributes();
            keys.remove("links");

            e.putAll(eu.getValuesForProperties(keys));

            // Must run after extractSpeakerList has numbered the speakers; an unnumbered speaker
            // gives null and no key.
            e.put(kPlistFieldSpeaker, getSpeakers().get(eu.getSpeaker()));
            if (eu.hasAnnotations()) {
                // Tokens without a number are skipped, so annotations with indexes 4 and 7 plus a
                // token found in no category are written as [4, 7].
                List<Integer> ann = new ArrayList<Integer>();
                for (Token t : eu.getAllAnnotations()) {
                    Integer id = getTokens().get(t);
                    if (id != null) {
                        ann.add(id);
                    }
                }
                e.put(kPlistFieldTokens, ann);
            }

            return e;
        }

        /**
         * One entry per utterance in list order; the reader treats each entry's position as the
         * qid or aid that link entries refer to.
         */
        private List<Map<String, Object>> extractUtteranceList(EditorUtteranceList inList) {
            if (inList == null) {
                return null;
            }

            final int qc = inList.getUtterances().size();
            List<Map<String, Object>> qList =
                    new ArrayList<Map<String, Object>>();
            for (int i = 0; i < qc; i++) {
                qList.add(extractUtteranceInfo(inList, i));
            }
            return qList;
        }

        private List<Map<String, Object>> extractAccountList(List<Account> inList) {
            if (inList == null) {
                return null;
            }
            List<Map<String, Object>> accountInfo =
                    new ArrayList<Map<String, Object>>();

            for (Account a : inList) {
                accountInfo.add(extractAccount(a));
            }

            return accountInfo;
        }

        private Map<String, Object> extractAccount(Account inAccount) {
            if (inAccount == null) {
                return null;
            }

            // Null property values are removed before the class name is added.
            Map<String, Object> ainfo =
                    inAccount.getValuesForProperties(inAccount.getPersistentAttributes());

            Iterator<Object> i = ainfo.values().iterator();
            while (i.hasNext()) {
                if (i.next() == null) {
                    i.remove();
                }
            }
            // The class name lets parseAccount instantiate the same Account subclass.
            ainfo.put(kPlistFieldClass,
                      inAccount.getClass().getName());

            return ainfo;
        }

        private Map<String, Object> extractSpeaker(Person inPerson) {
            Map<String, Object> m =
                    inPerson.getValuesForProperties(inPerson.getPersistentAttributes());
            // The class name lets parseSpeaker rebuild the same Person subclass.
            m.put(kPlistFieldClass, inPerson.getClass().getName());
            return m;
        }

        /**
         * Writes all speakers except null and the default one. The first pass numbers every kept
         * speaker by its position in the output list, and the second adds a "parent" index, so a
         * parent stored later in the list is still found.
         */
        private List<Map<String, Object>> extractSpeakerList(List<Person> inList) {
            if (inList == null) {
                return null;
            }

            List<Map<String, Object>> saveSpk =
                    new ArrayList<Map<String, Object>>();
            for (Person p : inList) {
                if ((p == null) || (p == mModel.getDefaultSpeaker())) {
                    continue;
                }
                // The number is the entry's position: for [default, A, B], A gets 0 and B gets 1.
                getSpeakers().put(p, saveSpk.size());
                saveSpk.add(extractSpeaker(p));
            }

            // i counts kept speakers only, so it stays aligned with the positions in saveSpk.
            int i = 0;
            for (Person p : inList) {
                if ((p == null) || (p == mModel.getDefaultSpeaker())) {
                    continue;
                }

                // A parent that is null, the default speaker or not in the list has no number, and
                // no "parent" key is written; the reader then uses the default speaker as the
                // parent.
                final Integer parentIndex =
                        getSpeakers().get(p.getParent());
                if (parentIndex != null) {
                    saveSpk
                           .get(i)
                           .put("parent", parentIndex);
                }
                i++;
            }

            // An empty result returns null, so the top-level "speakers" key is left out.
            return (saveSpk.size() == 0) ? null : saveSpk;
        }

        /**
         * Writes each link's query and document IDs with its value. A plain HashMap is used and an
         * empty collection still gives an empty list rather than null.
         */
        private List<Map<String, Object>> extractLinkMap(EditorModel inModel) {
            List<Map<String, Object>> list =
                    new ArrayList<Map<String, Object>>();
            final Collection<QueryDocumentValueLink> lvm =
                    inModel.getLinkMap();
            Map<String, Object> e;

            for (QueryDocumentValueLink qdvl : lvm) {
                e = new HashMap<String, Object>();
                e.put(kPlistFieldQuestionID, qdvl.getQueryID());
                e.put(kPlistFieldAnswerID, qdvl.getDocumentID());
                e.put(kPlistFieldValue, qdvl.getValue());
                list.add(e);
            }

            return list;
        }

        private Map<String, Object> extractSearchSession(SearcherSession ss) {
            Map<String, Object> m = new NoNullMap();
            // Sender and addressee become speaker indexes, so speakers must be numbered first; the
            // default speaker gives no key.
            m.put(kPlistFieldQuestionID, getSpeakers().get(ss.getSender()));
            m.put(kPlistFieldAnswerID, getSpeakers().get(ss.getAddressee()));
            // Parameters are joined with single spaces, matching the whitespace split in
            // parseSearcherSessions.
            m
                    .put(kPlistFieldParam,
                         Misc.doubleArray2String(ss.getParameters(), " ", null));
            return m;
        }

        private List<Map<String, Object>> extractSearchSessions(List<SearcherSession> inList) {
            if (inList == null) {
                return null;
            }
            List<Map<String, Object>> list =
                    new ArrayList<Map<String, Object>>();
            for (SearcherSession ss : inList) {
                list.add(extractSearchSession(ss));
            }

            // An empty session list returns null, so the key is left out.
            return (list.size() == 0) ? null : list;
        }

        private Map<String, Object> extractToken(EditorToken inToken) {
            return inToken.getValuesForProperties(inToken
                                                         .getPersistentAttributes());
        }

        /**
         * Writes a category's tokens and numbers each token the first time it is seen by the
         * current map size; for categories holding [a, b] and [c], a, b and c get 0, 1 and 2.
         * Every token must be an EditorToken.
         */
        private List<Map<String, Object>> extractTokens(List<Token> inList) {
            List<Map<String, Object>> list =
                    new ArrayList<Map<String, Object>>();
            for (Token t : inList) {
                list.add(extractToken((EditorToken) t));
                if (!getTokens().containsKey(t)) {
                    getTokens().put(t, getTokens().size());
                }
            }
            return list;
        }

        private Map<String, Object> extractCategory(EditorCategory inCategory) {
            Map<String, Object> m =
                    inCategory.getValuesForProperties(inCategory.getPersistentAttributes());
            // Tokens are nested inside their category under "tokens".
            m.put(kPlistFieldTokens,
                  extractTokens(inCategory.getTokens()));
            return m;
        }

        private List<Map<String, Object>> extractCategoriesList(List<EditorCategory> inList) {
            if (inList == null) {
                return null;
            }
            List<Map<String, Object>> list =
                    new ArrayList<Map<String, Object>>();
            for (Category c : inList) {
                list.add(extractCategory((EditorCategory) c));
            }
            // An empty category list returns null, so the key is left out.
            return (list.size() == 0) ? null : list;
        }

        /**
         * Writes the evaluation framework provider as its identifier under "class" followed by its
         * properties; no provider means no entry.
         */
        private Map<String, Object> extractEvaluationFrameworkProvider() {
            if (mModel.getEvaluationFrameworkProvider() == null) {
                return null;
            }
            Map<String, Object> m = new NoNullMap();
            m.put(kPlistFieldClass, mModel.getEvaluationFrameworkProvider()
                                         .getIdentifier());
            m.putAll(mModel.getEvaluationFrameworkProvider().getProperties());
            return m;
        }

        /**
         * Same layout for the report generator provider, read back by parseReportGenerator.
         */
        private Map<String, Object> extractReportGeneratorProvider() {
            if (mModel.getReportGeneratorProvider() == null) {
                return null;
            }
            Map<String, Object> m = new NoNullMap();
            m.put(kPlistFieldClass, mModel.getReportGeneratorProvider()
                                         .getIdentifier());
            m.putAll(mModel.getReportGeneratorProvider().getProperties());
            return m;
        }

        /**
         * Same layout for the classifier provider, read back by parseClassifier.
         */
        private Map<String, Object> extractClassifierProvider() {
            if (mModel.getClassifierProvider() == null) {
                return null;
            }
            Map<String, Object> m = new NoNullMap();
            m.put(kPlistFieldClass, mModel.getClassifierProvider()
                                         .getIdentifier());
            m.putAll(mModel.getClassifierProvider().getProperties());
            return m;
        }

        /**
         * Builds the whole top-level map. Each value is computed when its put runs, so the order
         * of the puts is the extraction order, and null values leave their keys out.
         */
        public Map<String, Object> extractPListFromEditorModel(EditorModel inModel,
                DialogSessionManager inDialogSessionManager) {
            final Map<String, Object> m = new NoNullMap();

            // The current version is always written, so the reader can refuse files from a newer
            // format.
            m.put(kPlistFieldVersion, kPlistCurrentVersion);

            m.put(kPlistFieldDialogManager,
                  extractDialogManager(inDialogSessionManager));
            m.put("evaluationFrameworkProvider",
                  extractEvaluationFrameworkProvider());
            m.put("reportGeneratorProvider",
                  extractReportGeneratorProvider());
            m.put("classifierProvider", extractClassifierProvider());

            // Categories run before utterances so tokens are numbered, and speakers before
            // utterances and sessions so speakers are numbered.
            m.put("categories",
                  extractCategoriesList(inModel.getCategories()));
            m.put("speakers",
                  extractSpeakerList(inModel.getSpeakers()));
            m.put("questions",
                  extractUtteranceList(inModel.getQuestions()));
            m.put("answers",
                  extractUtteranceList(inModel.getAnswers()));

            m.put(PlistModelConstants.kPlistFieldLinkMap,
                  extractLinkMap(inModel));

            // Text formats are written as class names, which parseTextFormat passes through
            // unchanged.
            m.put(kPlistFieldAnswerFormat, inModel.getAnswers()
                                                  .getProcessorProviderClassName());
            m.put(kPlistFieldQuestionFormat, inModel.getQuestions()
                                                    .getProcessorProviderClassName());

            m
                    .put("searcherSessions",
                         extractSearchSessions(inModel.getSearcherSessions()));

            // The four flags are always written; the reader applies each of them when the key is
            // present.
            m
                    .put("recordingQuestions",
                         inModel.isRecordingQuestions());
            m
                    .put("keepingLinkEstimatesUpdated",
                         inModel.isKeepingLinkEstimatesUpdated());
            m
                    .put("trainingOnTestQuestions",
                         inModel.isTrainingOnTestQuestions());
            m
                    .put("loggingConversations",
                         inModel.isLoggingConversations());

            return m;
        }

        /**
         * Writes the manager's class name and its persistent property values under "param";
         * parseDialogManager applies those values to a manager of that class.
         */
        private Map<String, Object> extractDialogManager(DialogSessionManager inDialogSessionManager) {
            if (inDialogSessionManager == null) {
                return null;
            }
            final Map<String, Object> m = new NoNullMap();
            m.put(kPlistFieldClass,
                  inDialogSessionManager.getClass().getName());
            m
                    .put(kPlistFieldParam,
                         inDialogSessionManager.getValuesForProperties(inDialogSessionManager.getPersistentAttributes()));
            return m;
        }

        /**
         * Map whose put with a null value removes the key instead, so absent values are simply
         * missing from the plist and the reader falls back to its defaults.
         */
        private static class NoNullMap extends HashMap<String, Object> {
            @Override
            public Object put(String key, Object value) {
                return (value == null) ? remove(key) : super.put(key, value);
            }
        }
    }

    /**
     * Created on first call to getAnalyzerNameToProcessorProviderNameMap and then shared by every
     * caller.
     */
    private static Map<String, String> sAnalyzerNameToProcessorProviderNameMap =
            null;

    /**
     * Returns the shared table from four older analyzer class names to their processor provider
     * class names. The returned map is the stored one itself, so changes made by a caller affect
     * every later lookup.
     */
    public static Map<String, String> getAnalyzerNameToProcessorProviderNameMap() {
        if (sAnalyzerNameToProcessorProviderNameMap == null) {
            sAnalyzerNameToProcessorProviderNameMap =
                    new HashMap<String, String>();
            sAnalyzerNameToProcessorProviderNameMap.put("edu.bellalia.ict.saso.framebank.TextAnalyzer",
                                                        "edu.bellalia.ict.npc.editor.model.processor.text.TextProcessorProvider");
            sAnalyzerNameToProcessorProviderNameMap.put("edu.bellalia.ict.saso.framebank.SlotsAnalyzer",
                                                        "edu.bellalia.ict.npc.editor.model.processor.slot.SlotProcessorProvider");
            sAnalyzerNameToProcessorProviderNameMap.put("edu.bellalia.ict.saso.framebank.TextWithBigramsAnalyzer",
                                                        "edu.bellalia.ict.npc.editor.model.processor.bigrams.TextWithBigramsProcessorProvider");
            sAnalyzerNameToProcessorProviderNameMap.put("edu.bellalia.ict.saso.framebank.TacqXMLAnalyzer",
                                                        "edu.bellalia.ict.npc.editor.model.processor.tacq.TacqXMLProcessorProvider");
        }
        return sAnalyzerNameToProcessorProviderNameMap;
    }
}
