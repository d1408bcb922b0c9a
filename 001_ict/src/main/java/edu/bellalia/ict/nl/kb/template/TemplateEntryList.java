package edu.bellalia.ict.nl.kb.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The choices of one {key:a,b,c} occurrence, with its part position and type. Further occurrences
 * of the same key are chained behind the head list as dependants.
 */
public class TemplateEntryList implements Iterable<TemplateEntry> {
	private int position;
	private TemplateType type;
	private List<TemplateEntry> entries = new ArrayList<TemplateEntry>();
	private TemplateEntryList dependant;
	
	public TemplateEntryList(String key, int position, TemplateType type){
		this.position = position;
		this.type = type;
	}
	
	public void add(TemplateEntry entry){
		entries.add(entry);
	}
	
	public Iterator<TemplateEntry> iterator(){
		return entries.iterator();
	}
	
	public int size(){
		return entries.size();
	}
	
	public TemplateType getType(){
		return type;
	}
	
	public int getPosition(){
		return position;
	}
	
	public TemplateEntryList getDependant(){
		return dependant;
	}
	
	public boolean hasDependant(){
		return dependant != null;
	}
	
	/***
	 * Appends the list at the end of the dependant chain
	 * @param list
	 */
	public void addDependent(TemplateEntryList list){
		// Walks to the tail so dependants stay in the order of their occurrences.
		TemplateEntryList last = this;
		while(last.hasDependant()){
			last = last.getDependant();
		}
		// Only the tail's null link is replaced, so no existing dependant is cut off. Any chain
		// the added list already carries comes along.
		last.dependant = list;
	}
	
	/***
	 * Returns the entry whose text equals the value, or null
	 */
	public TemplateEntry getEntryByValue(String value){
		for(TemplateEntry entry : entries){
			// Exact, case-sensitive match; when two choices have the same text, the first wins.
			if(entry.getText().equals(value)){
				return entry;
			}
		}
		return null;
	}
	
	/***
	 * Returns the entry with the given index, or null when there is none
	 */
	public TemplateEntry getEntryByIndex(int entryIndex){
		// A negative or too large index gives null instead of throwing, so a dependant with fewer
		// choices is skipped.
		if(entryIndex < 0 || entryIndex >= entries.size()){
			return null;
		}
		return entries.get(entryIndex);
	}
	
	/***
	 * Returns the entries with the given index from this list and all its dependants, sorted by position
	 */
	public List<TemplateEntry> getAllEntriesByIndex(int entryIndex){
		List<TemplateEntry> all = new ArrayList<TemplateEntry>();
		// Starts at this list, so the head's own entry is included.
		for(TemplateEntryList list = this; list != null; list = list.getDependant()){
			TemplateEntry entry = list.getEntryByIndex(entryIndex);
			if(entry != null){
				all.add(entry);
			}
		}
		// The sort puts the entries in text order whatever the chain order. The sort is stable, so
		// equal positions keep chain order.
		Collections.sort(all, new Comparator<TemplateEntry>(){
			@Override
			public int compare(TemplateEntry entry1, TemplateEntry entry2){
				return entry1.getPosition() - entry2.getPosition();
			}
		});
		return all;
	}
}
