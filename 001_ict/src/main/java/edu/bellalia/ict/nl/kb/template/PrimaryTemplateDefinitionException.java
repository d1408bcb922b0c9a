package edu.bellalia.ict.nl.kb.template;

/**
 * A template key has no USER (primary) template, or more than one.
 */
public class PrimaryTemplateDefinitionException extends Exception {
	/**
	 * The key is quoted, e.g. 'n' for a text holding {n:a,b} and {n:c,d}.
	 */
	public PrimaryTemplateDefinitionException(String templateKey){
		super("The template with key '" + templateKey + "' needs exactly one primary (user) template.");
	}
}
