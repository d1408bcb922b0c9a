package edu.bellalia.ict.nl.kb.template;

/**
 * One choice of a template: its index among the choices and the part position of its template.
 */
public class TemplateEntry {
	/**
	 * entryIndex is the 0-based place among one occurrence's choices. The same index in a
	 * dependant picks the matching choice: hate (1) selects don't (1).
	 */
	private int entryIndex;
	private int position;
	private String text;
	
	public TemplateEntry(TemplateEntryList list, String key, int entryIndex, int position, String text){
		this.entryIndex = entryIndex;
		this.position = position;
		this.text = text;
	}
	
	public String getText(){
		return text;
	}
	
	public int getEntryIndex(){
		return entryIndex;
	}
	
	public int getPosition(){
		return position;
	}
}
