package edu.bellalia.ict.dialog.model;

import java.util.List;

/**
 * A named, identified, ordered group of tokens.
 */
public interface Category extends Comparable<Category> {
    String getID();

    String getName();

    /**
     * The tokens in the group's own order.
     */
    List<Token> getTokens();

    /**
     * Looks a token up by ID, not by name.
     */
    Token tokenWithID(String inID);
}
