package edu.bellalia.ict.npc.editor.io;

import com.leuski.lucene.retrieval.ParseException;

import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches utterances read from a file against a list: one with the ID, or else with the text and
 * speaker, of a listed utterance stands for it; the others are new and will be appended in order.
 */
public class UtteranceCollector {
    private final EditorUtteranceList mList;
    private final boolean mKeepingDuplicates;
    private final List<EditorUtterance> mNewUtterances = new ArrayList<EditorUtterance>();

    /**
     * With inKeepingDuplicates, new utterances are never matched against each other.
     */
    public UtteranceCollector(EditorUtteranceList inList, boolean inKeepingDuplicates) {
        mList = inList;
        mKeepingDuplicates = inKeepingDuplicates;
    }

    /**
     * The index the utterance has once the new utterances are appended.
     */
    public int addUtterance(EditorUtterance inUtterance) throws ParseException {
        // A match by ID wins over a match by text and speaker. A listed utterance keeps its
        // current index.
        int i = mList.findIndexOfWithID(inUtterance.getID());
        if (i < 0) {
            i = mList.findIndexOfWithText(inUtterance.getText(), inUtterance.getSpeaker());
        }
        if (i >= 0) {
            return i;
        }
        // New utterances are compared by their tokenized terms, not by raw text, so texts that
        // tokenize alike count as one.
        if (!mKeepingDuplicates) {
            String terms = mList.tokenizeUtterance(inUtterance);
            for (int j = 0; j < mNewUtterances.size(); j++) {
                if (mList.tokenizeUtterance(mNewUtterances.get(j)).equals(terms)) {
                    // Indexes of new utterances start after the list. This holds only if the list
                    // is unchanged until they are appended.
                    return mList.getUtterances().size() + j;
                }
            }
        }
        mNewUtterances.add(inUtterance);
        // With 10 listed utterances, the first new one gets 10 and the second gets 11.
        return mList.getUtterances().size() + mNewUtterances.size() - 1;
    }

    public List<EditorUtterance> getNewUtterances() {
        return mNewUtterances;
    }
}
