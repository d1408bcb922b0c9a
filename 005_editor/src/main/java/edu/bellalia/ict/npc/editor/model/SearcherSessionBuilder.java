package edu.bellalia.ict.npc.editor.model;

import edu.bellalia.ict.dialog.model.Utterance;

import java.util.Collection;

/**
 * Builds the utterance lists of searcher sessions.
 */
public class SearcherSessionBuilder {

    /**
     * Adds the utterances to the list and returns it; a non-null filter keeps only the utterances
     * it contains.
     */
    public static SearcherSession.UtteranceList makeUtteranceList(SearcherSession.UtteranceList ioList, UtteranceIndexer<Utterance> inIndexer,
            Collection<EditorUtterance> inUtterances, Collection<? extends Utterance> inFilter) {
        for (EditorUtterance u : inUtterances) {
            // The list is appended to, not cleared, and the order of inUtterances is kept.
            if (inFilter == null || inFilter.contains(u)) {
                ioList.add(u);
            }
        }
        return ioList;
    }
}
