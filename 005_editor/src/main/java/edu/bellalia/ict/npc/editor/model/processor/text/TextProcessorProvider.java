/*
 * Splits text into lower-cased runs of Unicode letters and digits and drops everything else; null
 * text gives an empty list.
 */
package edu.bellalia.ict.npc.editor.model.processor.text;

import edu.bellalia.ict.npc.editor.model.processor.ProcessorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plain text: the lower-cased words (runs of letters and digits).
 */
public class TextProcessorProvider extends ProcessorProvider {
    @Override
    public List<String> tokenize(String inText) {
        List<String> words = new ArrayList<String>();
        if (inText != null) {
            // Locale.ROOT keeps lower-casing independent of the default locale. A leading
            // separator leaves an empty first piece: " Hi, you" splits into "", "hi", "you", and
            // the empty check drops the "".
            for (String w : inText.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!w.isEmpty()) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    @Override
    public String toString() {
        return "Text";
    }
}
