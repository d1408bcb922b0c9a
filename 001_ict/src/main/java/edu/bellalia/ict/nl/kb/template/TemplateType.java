package edu.bellalia.ict.nl.kb.template;

/**
 * The role of a template list. Only the head list for each key may be USER.
 */
public enum TemplateType {
	USER, /* User is asked to select one of the choices */
	AUTO  /* Follows the selection made for the user template with the same key */
}
