/*
 * Holds everything edited for a character and serves answers from it. Questions and answers live
 * in two utterance lists. Links between them are stored on both utterances and exposed as
 * index-based QueryDocumentValueLink records through getLinkMap, which is also how file readers
 * add them. Classifiers are built per searcher session from the training questions, all answers
 * and the positive links. They are cached under a hash of that data, so edits to texts or links
 * rebuild them on the next request. Providers default lazily to each factory's default, and the
 * flag setters announce their changes to observers.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.ManagedObject;
import com.leuski.af.model.ManagedObjectContext;
import com.leuski.lucene.evaluation.CrosslingualData;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.retrieval.QueryDocumentLink;
import com.leuski.lucene.retrieval.QueryDocumentValueLink;
import com.leuski.lucene.util.ObjectScorePair;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.dialog.model.Category;
import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.dialog.DialogSessionManager;
import edu.bellalia.ict.npc.editor.model.classifier.ClassifierConfig;
import edu.bellalia.ict.npc.editor.model.classifier.ClassifierFactory;
import edu.bellalia.ict.npc.editor.model.classifier.ClassifierProvider;
import edu.bellalia.ict.npc.editor.model.classifier.EditorClassifier;
import edu.bellalia.ict.npc.editor.model.report.ReportGeneratorFactory;
import edu.bellalia.ict.npc.editor.model.report.ReportGeneratorProvider;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdesktop.observablecollections.ObservableCollections;

/**
 * A character's whole data set: speakers (and the default speaker), categories, questions,
 * answers, their links, searcher sessions, the pluggable providers, the dialog manager and flags.
 */
public class EditorModel extends ManagedObject {
    /**
     * Made with the model and registered in its context by the constructor, like the two utterance
     * lists.
     */
    private final Person mDefaultSpeaker = new Person();
    private final List<Person> mSpeakers = createObservableList(new ArrayList<Person>(), "speakers");
    /**
     * Unlike the lists beside it, this is a plain observable list, not one made through
     * createObservableList with a property name.
     */
    private final List<Person> mRemoteSpeakers = ObservableCollections.observableList(new ArrayList<Person>());
    private final List<EditorCategory> mCategories = createObservableList(new ArrayList<EditorCategory>(), "categories");
    private final List<SearcherSession> mSearcherSessions = createObservableList(new ArrayList<SearcherSession>(), "searcherSessions");
    private final EditorUtteranceList mQuestions = new EditorUtteranceList();
    private final EditorUtteranceList mAnswers = new EditorUtteranceList();
    private EvaluationFrameworkProvider mEvaluationFrameworkProvider;
    private ReportGeneratorProvider mReportGeneratorProvider;
    private ClassifierProvider mClassifierProvider;
    private DialogSessionManager mDialogManager;
    private URI mURI;
    private boolean mKeepingLinkEstimatesUpdated;
    private boolean mUpdatingLinkEstimates;
    private boolean mRecordingQuestions;
    private boolean mTrainingOnTestQuestions;
    private boolean mLoggingConversations;
    /**
     * The only flag that starts true.
     */
    private boolean mSendBestResponseAutomatically = true;
    /**
     * Estimated scores keyed first by question, then by answer; setLinkValueEstimations replaces a
     * question's whole map at once.
     */
    private final Map<EditorUtterance, Map<EditorUtterance, Float>> mLinkValueEstimations = new HashMap<EditorUtterance, Map<EditorUtterance, Float>>();
    /**
     * Per searcher session, a two-element array: the data signature the classifier was built for,
     * as an Integer, and the EditorClassifier itself.
     */
    private final Map<SearcherSession, Object[]> mClassifiers = new HashMap<SearcherSession, Object[]>();
    private final List<EditorUtterance> mTestQuestions = new ArrayList<EditorUtterance>();

    /**
     * Registers the model and the parts that exist from the start; searcher sessions are
     * registered later, as getSearcherSession makes them.
     */
    public EditorModel(ManagedObjectContext inContext) {
        inContext.insertObject(this);
        inContext.insertObject(mDefaultSpeaker);
        inContext.insertObject(mQuestions);
        inContext.insertObject(mAnswers);
    }

    public Person getDefaultSpeaker() {
        return mDefaultSpeaker;
    }

    public List<Person> getSpeakers() {
        return mSpeakers;
    }

    /**
     * The index of the speaker with the same name, or -1.
     */
    public int indexOfSpeaker(Person inPerson) {
        for (int i = 0; i < mSpeakers.size(); i++) {
            // Matches by identity or equal name, and the first match in list order wins, so a
            // different speaker sharing a name maps to the earlier index.
            if (mSpeakers.get(i) == inPerson || mSpeakers.get(i).getName().equals(inPerson.getName())) {
                return i;
            }
        }
        return -1;
    }

    public List<Person> getRemoteSpeakers() {
        return mRemoteSpeakers;
    }

    /**
     * Adds the remote speaker unless one with its default address is known; returns the known one.
     */
    public Person addRemoteSpeaker(Person inPerson) {
        for (Person p : mRemoteSpeakers) {
            // Compared by default address, so a second Person object for the same address is not
            // added and callers should keep the returned one.
            if (p.getDefaultAddress().equals(inPerson.getDefaultAddress())) {
                return p;
            }
        }
        mRemoteSpeakers.add(inPerson);
        return inPerson;
    }

    public List<EditorCategory> getCategories() {
        return mCategories;
    }

    public Category getCategoryWithID(String inID) {
        for (EditorCategory c : mCategories) {
            // A null id matches nothing, so the scan ends and returns null; the same holds for a
            // null name below.
            if (inID != null && inID.equals(c.getID())) {
                return c;
            }
        }
        return null;
    }

    public Category getCategoryWithName(String inName) {
        for (EditorCategory c : mCategories) {
            if (inName != null && inName.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    public EditorUtteranceList getQuestions() {
        return mQuestions;
    }

    public EditorUtteranceList getAnswers() {
        return mAnswers;
    }

    public List<SearcherSession> getSearcherSessions() {
        return mSearcherSessions;
    }

    /**
     * The searcher session for questions from the sender to the addressee, made when asked for.
     */
    public SearcherSession getSearcherSession(Person inSender, Person inAddressee, boolean inCreate) {
        for (SearcherSession ss : mSearcherSessions) {
            // Sender and addressee are compared by identity, not by name or address.
            if (ss.getSender() == inSender && ss.getAddressee() == inAddressee) {
                return ss;
            }
        }
        if (!inCreate) {
            return null;
        }
        SearcherSession ss = new SearcherSession(inSender, inAddressee);
        // A new session is registered in the model's context before it joins the observable list.
        getManagedObjectContext().insertObject(ss);
        mSearcherSessions.add(ss);
        return ss;
    }

    // links

    /**
     * Sets each link; a link between the same utterances is replaced.
     */
    public void addLinkValues(Collection<QueryDocumentValueLink> inLinks) {
        for (QueryDocumentValueLink l : inLinks) {
            // Query and document ids must be valid indexes in the current question and answer
            // lists; each link goes through setLinkValue, so a value of 0 removes an existing
            // link.
            setLinkValue(mQuestions.getUtterances().get(l.getQueryID()), mAnswers.getUtterances().get(l.getDocumentID()), l.getValue());
        }
    }

    /**
     * Links the question and the answer with the value; 0 removes the link.
     */
    public void setLinkValue(EditorUtterance inQuestion, EditorUtterance inAnswer, byte inValue) {
        // The same Link object goes into both the question's and the answer's link list, keeping
        // the two sides in step.
        Link link = new Link(inQuestion, inAnswer, inValue);
        for (EditorUtterance u : List.of(inQuestion, inAnswer)) {
            // An existing link is found through Link's equals. A found link is removed for 0 or
            // replaced so it carries the new value. A missing one is added only for a nonzero
            // value, and a missing one with 0 changes nothing.
            int i = u.getLinks().indexOf(link);
            if (i >= 0 && inValue == 0) {
                u.getLinks().remove(i);
            } else if (i >= 0) {
                u.getLinks().set(i, link);
            } else if (inValue != 0) {
                u.getLinks().add(link);
            }
        }
    }

    public byte getLinkValue(EditorUtterance inQuestion, EditorUtterance inAnswer) {
        // Only the question's side is read, matching the answer by identity; 0, the value that
        // removes links, also stands for no link.
        for (Link l : inQuestion.getLinks()) {
            if (l.getAnswer() == inAnswer) {
                return l.getValue();
            }
        }
        return 0;
    }

    /**
     * The links, with questions and answers named by their index in the two lists.
     */
    public Collection<QueryDocumentValueLink> getLinkMap() {
        List<QueryDocumentValueLink> links = new ArrayList<QueryDocumentValueLink>();
        for (int q = 0; q < mQuestions.getUtterances().size(); q++) {
            for (Link l : mQuestions.getUtterances().get(q).getLinks()) {
                // Answers are located with indexOf, so a link whose answer is no longer in the
                // list is left out; results are ordered by question index, then by each question's
                // link order.
                int a = mAnswers.getUtterances().indexOf(l.getAnswer());
                if (a >= 0) {
                    links.add(new QueryDocumentValueLink(q, a, l.getValue()));
                }
            }
        }
        return links;
    }

    // link value estimation

    /**
     * The estimated score of the answer for the question, where null stands for the test
     * question; NaN before it is estimated.
     */
    public float getLinkValueEstimation(EditorUtterance inQuestion, EditorUtterance inAnswer) {
        Map<EditorUtterance, Float> m = mLinkValueEstimations.get(inQuestion);
        // A missing question map and a missing answer entry both give NaN.
        Float f = m == null ? null : m.get(inAnswer);
        return f == null ? Float.NaN : f;
    }

    public void setLinkValueEstimations(EditorUtterance inQuestion, Map<EditorUtterance, Float> inEstimations) {
        mLinkValueEstimations.put(inQuestion, inEstimations);
        // Fired with null as the old value and the question as the new one, so listeners learn
        // whose estimates changed.
        firePropertyChange("linkValueEstimations", null, inQuestion);
    }

    // classifier

    /**
     * The test set: questions held out of the classifier's training data unless the model trains on
     * test questions.
     */
    public List<EditorUtterance> getTestQuestions() {
        return mTestQuestions;
    }

    private List<EditorUtterance> trainingQuestions() {
        // A copy, so removing test questions leaves the model's list untouched; removeAll takes
        // out every occurrence of each test question.
        List<EditorUtterance> questions = new ArrayList<EditorUtterance>(mQuestions.getUtterances());
        if (!isTrainingOnTestQuestions()) {
            questions.removeAll(mTestQuestions);
        }
        return questions;
    }

    /**
     * The training questions, the answers and the positive links, with the model's providers.
     */
    public ClassifierConfig makeClassifierConfig() {
        ClassifierConfig config = new ClassifierConfig();
        config.setQuestionIndexer(mQuestions.getUtteranceIndexer());
        config.setAnswerIndexer(mAnswers.getUtteranceIndexer());
        List<EditorUtterance> questions = trainingQuestions();
        List<EditorUtterance> answers = new ArrayList<EditorUtterance>(mAnswers.getUtterances());
        List<QueryDocumentLink> links = new ArrayList<QueryDocumentLink>();
        // the link map names questions by their index among all questions
        Map<EditorUtterance, Integer> trainingIndex = new HashMap<EditorUtterance, Integer>();
        // Filled from the end so a question listed twice keeps its first index: for [A, B, A], A
        // is set to 2 and then to 0.
        for (int i = questions.size() - 1; i >= 0; i--) {
            trainingIndex.put(questions.get(i), i);
        }
        for (QueryDocumentValueLink l : getLinkMap()) {
            // The link's question is taken from the full list and re-indexed within the training
            // list; links from held-out questions find no entry and are dropped.
            Integer q = trainingIndex.get(mQuestions.getUtterances().get(l.getQueryID()));
            if (l.getValue() > 0 && q != null) {
                // Only positive values become training links. Document indexes pass through
                // unchanged because answers is a copy of the full answer list, in order.
                links.add(new QueryDocumentLink(q, l.getDocumentID()));
            }
        }
        config.setData(new CrosslingualData<EditorUtterance, EditorUtterance, QueryDocumentLink>(questions, answers, links));
        config.setClassifierProvider(getClassifierProvider());
        config.setEvaluationFramework(getEvaluationFrameworkProvider().newInstance());
        config.setReportGenerator(getReportGeneratorProvider().newInstance());
        // Two thirds of the training questions, rounded down, but at least one: 10 questions give
        // 20 / 3 = 6, and 1 or 0 questions give 1.
        config.setTrainSize(Math.max(1, questions.size() * 2 / 3));
        config.setTrainingOnTestData(isTrainingOnTestQuestions());
        return config;
    }

    /**
     * Hashes the texts of the training questions and answers, the number of links and each link's
     * string form. Changes outside these, such as a speaker, leave the signature, and so the
     * cached classifier, as they are.
     */
    private int dataSignature() {
        List<Object> parts = new ArrayList<Object>();
        for (EditorUtterance u : trainingQuestions()) {
            parts.add(u.getText());
        }
        for (EditorUtterance u : mAnswers.getUtterances()) {
            parts.add(u.getText());
        }
        Collection<QueryDocumentValueLink> links = getLinkMap();
        parts.add(links.size());
        for (QueryDocumentValueLink l : links) {
            parts.add(l.toString());
        }
        return Objects.hash(parts.toArray());
    }

    /**
     * The classifier of the searcher session, with the session's parameters as its features (a
     * session without them takes the classifier's); remade when the questions, answers or links
     * have changed.
     */
    public synchronized EditorClassifier getClassifier(SearcherSession inSession) throws InstantiationException {
        int signature = dataSignature();
        Object[] cached = mClassifiers.get(inSession);
        EditorClassifier c;
        // The cached classifier is reused only when it was built for the same signature; otherwise
        // a new one is made from a fresh config and replaces the entry.
        if (cached != null && (Integer) cached[0] == signature) {
            c = (EditorClassifier) cached[1];
        } else {
            c = getClassifierProvider().newInstance(makeClassifierConfig());
            mClassifiers.put(inSession, new Object[] {signature, c});
        }
        // When the lengths agree, the session's parameters become the classifier's features;
        // otherwise the session takes the classifier's, so a session with an empty array, or one
        // sized for another classifier, is reset.
        if (inSession.getParameters().length == c.getFeatures().length) {
            c.setFeatures(inSession.getParameters());
        } else {
            inSession.setParameters(c.getFeatures());
        }
        return c;
    }

    /**
     * The answers to the utterance, best first, with their scores and whether the classifier of
     * the sender-addressee session accepts each.
     */
    public List<ScoredObject<EditorUtterance>> answersFor(Utterance inQuestion, Person inSender, Person inAddressee, boolean inAcceptableOnly)
            throws InstantiationException, IOException, ParseException {
        // The searcher session for this pair is made if it does not exist yet.
        EditorClassifier c = getClassifier(getSearcherSession(inSender, inAddressee, true));
        List<ScoredObject<EditorUtterance>> answers = new ArrayList<ScoredObject<EditorUtterance>>();
        for (ScoredObject<Integer> s : c.search(queryFor(inQuestion))) {
            if (!inAcceptableOnly || c.isAcceptableScore(s.getScore())) {
                // Each search result names an answer by its index in the answer list.
                answers.add(new ObjectScorePair<EditorUtterance>(mAnswers.getUtterances().get(s.getObject()), s.getScore()));
            }
        }
        return answers;
    }

    /**
     * The query of the utterance's terms.
     */
    public Query queryFor(Utterance inUtterance) throws ParseException {
        // Tokenized with the question list's processor provider.
        return new Query(mQuestions.getProcessorProvider().tokenize(inUtterance.getText()));
    }

    // providers

    public EvaluationFrameworkProvider getEvaluationFrameworkProvider() {
        // Filled from the factory's default on first use; setting null brings the default back on
        // the next call, as with the other two providers.
        if (mEvaluationFrameworkProvider == null) {
            mEvaluationFrameworkProvider = EvaluationFrameworkFactory.defaultFactory().getDefaultProvider();
        }
        return mEvaluationFrameworkProvider;
    }

    public void setEvaluationFrameworkProvider(EvaluationFrameworkProvider inProvider) {
        mEvaluationFrameworkProvider = inProvider;
    }

    public ReportGeneratorProvider getReportGeneratorProvider() {
        if (mReportGeneratorProvider == null) {
            mReportGeneratorProvider = ReportGeneratorFactory.defaultFactory().getDefaultProvider();
        }
        return mReportGeneratorProvider;
    }

    public void setReportGeneratorProvider(ReportGeneratorProvider inProvider) {
        mReportGeneratorProvider = inProvider;
    }

    public ClassifierProvider getClassifierProvider() {
        if (mClassifierProvider == null) {
            mClassifierProvider = ClassifierFactory.defaultFactory().getDefaultProvider();
        }
        return mClassifierProvider;
    }

    public void setClassifierProvider(ClassifierProvider inProvider) {
        mClassifierProvider = inProvider;
        // The cache is cleared because the data signature does not cover the provider, so the next
        // getClassifier builds with the new one.
        mClassifiers.clear();
    }

    public DialogSessionManager getDialogManager() {
        return mDialogManager;
    }

    public void setDialogManager(DialogSessionManager inDialogManager) {
        DialogSessionManager old = mDialogManager;
        mDialogManager = inDialogManager;
        firePropertyChange("dialogManager", old, inDialogManager);
    }

    public URI getURI() {
        return mURI;
    }

    public void setURI(URI inURI) {
        // Sets the location without firing a property change.
        mURI = inURI;
    }

    // flags

    public boolean isKeepingLinkEstimatesUpdated() {
        return mKeepingLinkEstimatesUpdated;
    }

    public void setKeepingLinkEstimatesUpdated(boolean inValue) {
        // The willChange and didChange calls bracket the assignment so observers of the property
        // see the change; the other flag setters follow the same pattern.
        willChangeValueForProperty("keepingLinkEstimatesUpdated");
        mKeepingLinkEstimatesUpdated = inValue;
        didChangeValueForProperty("keepingLinkEstimatesUpdated");
    }

    public void setUpdatingLinkEstimates(boolean inValue) {
        boolean old = mUpdatingLinkEstimates;
        mUpdatingLinkEstimates = inValue;
        firePropertyChange("updatingLinkEstimates", old, inValue);
    }

    public boolean isRecordingQuestions() {
        return mRecordingQuestions;
    }

    public void setRecordingQuestions(boolean inValue) {
        willChangeValueForProperty("recordingQuestions");
        mRecordingQuestions = inValue;
        didChangeValueForProperty("recordingQuestions");
    }

    public boolean isTrainingOnTestQuestions() {
        return mTrainingOnTestQuestions;
    }

    public void setTrainingOnTestQuestions(boolean inValue) {
        willChangeValueForProperty("trainingOnTestQuestions");
        // When there are test questions, this changes which questions count as training data, so
        // the data signature changes and the next getClassifier builds a new classifier.
        mTrainingOnTestQuestions = inValue;
        didChangeValueForProperty("trainingOnTestQuestions");
    }

    public boolean isLoggingConversations() {
        return mLoggingConversations;
    }

    public void setLoggingConversations(boolean inValue) {
        willChangeValueForProperty("loggingConversations");
        mLoggingConversations = inValue;
        didChangeValueForProperty("loggingConversations");
    }

    public boolean isSendBestResponseAutomatically() {
        return mSendBestResponseAutomatically;
    }

    public void setSendBestResponseAutomatically(boolean inValue) {
        willChangeValueForProperty("sendBestResponseAutomatically");
        mSendBestResponseAutomatically = inValue;
        didChangeValueForProperty("sendBestResponseAutomatically");
    }
}
