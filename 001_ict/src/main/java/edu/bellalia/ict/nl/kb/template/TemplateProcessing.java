package edu.bellalia.ict.nl.kb.template;

/**
 * Holds the allowed values of USER template keys, as public static String[] fields named
 * "&lt;key&gt;KeyValues" in lower case, which TemplateVerifier looks up by reflection.
 */
public class TemplateProcessing {
}
