package edu.bellalia.ict.dialog.model;

/**
 * Whoever speaks an utterance.
 */
public interface Speaker {
}
