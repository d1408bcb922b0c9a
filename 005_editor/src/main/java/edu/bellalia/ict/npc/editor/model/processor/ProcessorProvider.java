package edu.bellalia.ict.npc.editor.model.processor;

import com.leuski.lucene.retrieval.ParseException;

import java.util.List;

/**
 * Turns a text into the terms that index it; its text names it in the format menus.
 */
public abstract class ProcessorProvider {
    public abstract List<String> tokenize(String inText) throws ParseException;

    public String getIdentifier() {
        // The identifier is the fully qualified class name, so moving or renaming a subclass
        // changes it.
        return getClass().getName();
    }
}
