/*
 * Checks that a token without a category compares greater than a token in a category, in both
 * directions, so tokens without a category sort last.
 */
package edu.bellalia.ict.npc.editor.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class EditorTokenTest {

    @Test
    public void tokensWithoutCategorySortAfterTheOthers() {
        EditorToken loose = new EditorToken();
        EditorToken inCategory = EditorToken.insertTokenIntoObjectContextAndToCategory(null, new EditorCategory("c", "C"), "t", "T");
        assertTrue(loose.compareTo(inCategory) > 0);
        assertTrue(inCategory.compareTo(loose) < 0);
    }
}
