/*
 * Keeps an ordered, observable list of editor utterances together with the text processor that
 * turns their text into terms. The processor is taken from ProcessorFactory's default on first
 * use, and it can be replaced either as an object or by identifier. The indexer,
 * tokenizeUtterance, addCopyIfNeeded and getUtterancesWithSharedTexts all go through
 * getProcessorProvider, so changing the processor changes what counts as the same text. Lookups by
 * text and speaker or by ID return the first matching position, or -1.
 */
package edu.bellalia.ict.npc.editor.model;

import com.leuski.af.model.ManagedObject;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.util.Misc;

import edu.bellalia.ict.dialog.model.Speaker;
import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.processor.ProcessorFactory;
import edu.bellalia.ict.npc.editor.model.processor.ProcessorProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The model's questions or answers, in order, with the text processor that tokenizes them.
 */
public class EditorUtteranceList extends ManagedObject implements UtteranceList {
    private final List<EditorUtterance> mUtterances = createObservableList(new ArrayList<EditorUtterance>(), "utterances");
    private ProcessorProvider mProcessorProvider;

    @Override
    public List<EditorUtterance> getUtterances() {
        return mUtterances;
    }

    public ProcessorProvider getProcessorProvider() {
        // Lazy default, so the tokenizing methods never see a null processor even if none was ever
        // set.
        if (mProcessorProvider == null) {
            mProcessorProvider = ProcessorFactory.defaultFactory().getDefaultProvider();
        }
        return mProcessorProvider;
    }

    public void setProcessorProvider(ProcessorProvider inProvider) {
        willChangeValueForProperty("processorProvider");
        mProcessorProvider = inProvider;
        didChangeValueForProperty("processorProvider");
    }

    public String getProcessorProviderClassName() {
        return getProcessorProvider().getIdentifier();
    }

    /**
     * A null or unknown class name leaves the default text processor.
     */
    public void setProcessorProviderClassName(String inClassName) {
        ProcessorProvider p = null;
        if (inClassName != null) {
            try {
                p = ProcessorFactory.defaultFactory().providerForIdentifier(inClassName);
            } catch (IllegalArgumentException ex) {
                p = null;
            }
        }
        setProcessorProvider(p != null ? p : ProcessorFactory.defaultFactory().getDefaultProvider());
    }

    public UtteranceIndexer<Utterance> getUtteranceIndexer() {
        // Builds a new indexer on each call, bound to the processor current at that moment; later
        // setProcessorProvider calls do not affect it.
        return new UtteranceIndexer<Utterance>(getProcessorProvider());
    }

    /**
     * The utterance's terms, separated by spaces.
     */
    public String tokenizeUtterance(Utterance inUtterance) throws ParseException {
        // With the default processor, "Hello, World!" becomes "hello world", so texts that differ
        // only in case or punctuation give equal strings.
        return String.join(" ", getProcessorProvider().tokenize(inUtterance.getText()));
    }

    @Override
    public int findIndexOfWithText(String inText, Speaker inSpeaker) {
        for (int i = 0; i < mUtterances.size(); i++) {
            EditorUtterance u = mUtterances.get(i);
            // Text is compared with Misc.equals, but the speaker is compared by reference, so an
            // equal but distinct Speaker object does not match.
            if (Misc.equals(u.getText(), inText) && u.getSpeaker() == inSpeaker) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int findIndexOfWithID(String inID) {
        // A null ID matches nothing, because the loop condition fails at once and -1 is returned.
        for (int i = 0; inID != null && i < mUtterances.size(); i++) {
            if (inID.equals(mUtterances.get(i).getID())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int addEditorUtterance(EditorUtterance inEditorUtterance) {
        mUtterances.add(inEditorUtterance);
        // Appends at the end, so the returned index is the new last position. No duplicate check
        // is made here.
        return mUtterances.size() - 1;
    }

    @Override
    public boolean containsUtteranceWithID(String inID) {
        return findIndexOfWithID(inID) >= 0;
    }

    /**
     * Adds a copy of the utterance unless one with the same terms is there already.
     */
    public void addCopyIfNeeded(Utterance inUtterance) throws ParseException {
        // Compares tokenized forms rather than raw text and ignores the speaker, so an existing
        // "Hi!" from one speaker blocks adding "hi" from another. Every existing utterance is
        // tokenized again on each call, and a ParseException from any of them stops the add.
        String tokens = tokenizeUtterance(inUtterance);
        for (EditorUtterance u : mUtterances) {
            if (tokenizeUtterance(u).equals(tokens)) {
                return;
            }
        }
        // The copy keeps only the text and the speaker. ID, annotations and links are not carried
        // over, and the modification date is set to now.
        addEditorUtterance(new EditorUtterance(inUtterance.getText(), inUtterance.getSpeaker()));
    }

    /**
     * The utterances whose terms are those of another utterance of the list.
     */
    public EditorUtteranceList getUtterancesWithSharedTexts() {
        // Works in two passes: first it counts each tokenized form, then it keeps, in original
        // order, the utterances whose form occurs more than once. For example, "Yes", "yes!" and
        // "No" give yes=2 and no=1, so the first two are kept.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        List<String> terms = new ArrayList<String>();
        for (EditorUtterance u : mUtterances) {
            String t;
            try {
                t = tokenizeUtterance(u);
                counts.merge(t, 1, Integer::sum);
            } catch (ParseException ex) {
                // an utterance that cannot be tokenized shares no text
                t = null;
            }
            terms.add(t);
        }
        EditorUtteranceList shared = new EditorUtteranceList();
        // Copies the processor field directly, even when it is null; the new list then takes the
        // default lazily as well. The new list holds the same utterance objects, not copies.
        shared.mProcessorProvider = mProcessorProvider;
        for (int i = 0; i < mUtterances.size(); i++) {
            if (terms.get(i) != null && counts.get(terms.get(i)) > 1) {
                shared.mUtterances.add(mUtterances.get(i));
            }
        }
        return shared;
    }
}
