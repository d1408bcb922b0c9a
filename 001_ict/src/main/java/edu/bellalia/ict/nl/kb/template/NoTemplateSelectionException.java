package edu.bellalia.ict.nl.kb.template;

/**
 * No usable selection was given for a template key.
 */
public class NoTemplateSelectionException extends Exception {
	/**
	 * Key and text are quoted as given, so the message shows both the key and the whole text.
	 */
	public NoTemplateSelectionException(String key, String text){
		this("No template selection was made for the template with key '" + key + "' in '" + text + "'.", key, text);
	}
	
	public NoTemplateSelectionException(String message, String key, String text){
		super(message);
	}
}
