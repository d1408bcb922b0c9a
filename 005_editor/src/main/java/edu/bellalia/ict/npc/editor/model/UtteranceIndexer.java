package edu.bellalia.ict.npc.editor.model;

import com.leuski.lucene.index.ObjectIndexer;
import com.leuski.lucene.retrieval.ParseException;

import edu.bellalia.ict.dialog.model.Utterance;
import edu.bellalia.ict.npc.editor.model.processor.ProcessorProvider;

import java.util.List;

/**
 * Indexes and queries utterances by the terms the text processor makes of their text.
 */
public class UtteranceIndexer<U extends Utterance> implements ObjectIndexer<U> {
    private final ProcessorProvider mProcessor;

    public UtteranceIndexer(ProcessorProvider inProcessor) {
        mProcessor = inProcessor;
    }

    @Override
    public List<String> terms(U inUtterance) throws ParseException {
        // The terms come from the provider fixed at construction, so indexing and querying with
        // one indexer tokenize alike.
        return mProcessor.tokenize(inUtterance.getText());
    }
}
