package edu.bellalia.ict.nl.kb.template;

/**
 * The text holds no template.
 */
public class NoTemplateFoundException extends Exception {
	/**
	 * The message is fixed and names neither the text nor any key.
	 */
	public NoTemplateFoundException(){
		super("The text holds no template.");
	}
}
