package edu.bellalia.ict.dialog.model;

/**
 * An annotation value inside a category.
 */
public interface Token extends Comparable<Token> {
    Category getCategory();

    String getName();

    /**
     * Name and ID can be changed after creation, unlike those of a category.
     */
    void setName(String inName);

    String getID();

    void setID(String inID);
}
