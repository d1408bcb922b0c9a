package edu.bellalia.ict.nl.kb.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses text with {key:a,b,c} templates into numbered parts, where plain text and templates share
 * one position counter. A key with ~ marks an AUTO template that follows the USER template with
 * the same key, linked as its dependant.
 */
public class TemplateText {
	private HashMap<Integer, String> textParts = new HashMap<Integer, String>();
	private HashMap<String, TemplateEntryList> templates = new HashMap<String, TemplateEntryList>();
	private int counter;
	
	/**
	 * Both checks run after parsing because they need the full key-to-list map, and a template
	 * seen later in the text can change which list is stored first for a key.
	 */
	public TemplateText(String templateText) throws NoTemplateFoundException, PrimaryTemplateDefinitionException{
		//If this is a string without a template, we throw an exception
		if(!containsTemplate(templateText)){
			throw new NoTemplateFoundException();
		}
		
		//Create the template structure
		createTemplateStructure(templateText);
		
		//Checking for errors in creating the structure
		////////////////////////////////////////////////////////////////////
		this.verifyNoPrimaryTemplates();
		this.verifyMultiplePrimaryTemplates();
		////////////////////////////////////////////////////////////////////
	}
	
	/***
	 * Return a templatetext object is the passed text contains a template and if there are no errors for template definitions. No exception is thrown, therefore easier to use.
	 * @param text Text to build the templatetext obkect from
	 * @return Null of template text, else the TemplateText object
	 */
	public static TemplateText create(String text) {
		// Both parse errors are folded into a null result, so callers must null-check and cannot
		// tell an absent template from a bad definition.
		TemplateText tt = null;
		try {
			tt = new TemplateText(text);
		} catch (NoTemplateFoundException | PrimaryTemplateDefinitionException exception) {
			//do nothing, let the template text return null
		}
		return tt;
	}
	
	/***
	 * Check that the template stored for each key is a primary (user) template, i.e. one defined without the ~ sign
	 * @throws PrimaryTemplateDefinitionException
	 */
	private void verifyNoPrimaryTemplates() throws PrimaryTemplateDefinitionException {
		//For each template key we check whether the template type is master / primary or not
		for(String templateKey : this.getTemplateKeys()){
			// The head stored for a key must be USER, so a key used only with ~ fails here.
			// Parsing puts a later USER template in front of earlier AUTO ones, so order in the
			// text alone does not fail this check.
			if(this.getTemplateByKey(templateKey).getType() != TemplateType.USER){
				throw new PrimaryTemplateDefinitionException(templateKey); 
			}
		}
	}
	
	/***
	 * Check whether there are multiple template entry lists for a given template key that are marked as being primary
	 * @throws PrimaryTemplateDefinitionException
	 */
	private void verifyMultiplePrimaryTemplates() throws PrimaryTemplateDefinitionException{
		//For each template key found in the template we check whether there are duplicate templates that are set to be primary
		for(String templateKey : this.getTemplateKeys()){
			//Counter for how many primary templates are found for this template key
			int totalPrimaryTemplateForTemplateKey = 0;
			//Retrieve the template
			TemplateEntryList templateList = this.getTemplateByKey(templateKey);
			//So that we can loop through all dependents and master until there is none left
			while(true){
				// Walks the whole dependant chain and counts USER lists, because a second USER
				// template for a key is linked in as a dependant rather than rejected while
				// parsing.
				if(templateList.getType() == TemplateType.USER){
					totalPrimaryTemplateForTemplateKey++;
				}
				//If we don't have a dependant anymore, the loop should finish
				templateList = templateList.getDependant();
				if(templateList == null){
					break;
				}
			}
			//If there were more than 1 master templates encountered for this template key, we throw an error
			if(totalPrimaryTemplateForTemplateKey > 1){
				throw new PrimaryTemplateDefinitionException(templateKey); 
			}
		}
	}

	/***
	 * Return all keys in the structure of TemplateEntryList objects
	 * @return
	 */
	public Set<String> getTemplateKeys(){
		return this.templates.keySet();
	}
	
	/***
	 * Get the template entry linked list by passing the key
	 * @param templateKey
	 * @return
	 */
	public TemplateEntryList getTemplateByKey(String templateKey){
		return this.templates.get(templateKey);
	}
	
	/***
	 * Returns how many parts the templatetext has (template and simple text combined)
	 * @return counter
	 */
	public int getPartCount(){
		return counter;
	}
	
	/***
	 * Returns the type of a specific part of text
	 * String:              Just text
	 * TemplateEntryList:   A template
	 * Null:                Outside of scope, null
	 * @param position
	 * @return
	 */
	public Class<?> getPartTypeAt(int position){
		// Positions run from 0 to counter-1. Any in-range position missing from textParts is taken
		// to be a template, so the two maps must cover every position between them.
		if(position < 0 || this.counter <= position){
			return null;
		}
		else if(this.textParts.containsKey(position)){
			return String.class;
		}
		else{
			return TemplateEntryList.class;
		}
	}
	
	/***
	 * To retrieve the text when the return type of a getPartTypeAt(i) = String.class
	 * @param position
	 */
	public String getStringAt(int position){
		if(this.textParts.containsKey(position)){
			return this.textParts.get(position);
		}
		else{
			return null;
		}
	}
	
	
	
	/***
	 * To retrieve the template when the return type of getPartTypeAt(i) = TemplateEntryList.class
	 * @param position
	 * @return
	 */
	public TemplateEntryList getTemplateAt(int position){
		TemplateEntryList templateList;
		
		//Loop through all the templates we have
		for(TemplateEntryList masterList : templates.values()){
			//Check if the dependant of it has the same position as the one we are looking for
			if(masterList.getPosition() == position){
				//If so, we return it
				return masterList;
			}
			
			//If we have a dependent, we look through it to find the one we are looking for
			if(masterList.hasDependant()){
				// Positions are not indexed, so this scans every key's chain. It is linear in the
				// number of templates and returns null when no list has the position.
				templateList = masterList;
				while(templateList.hasDependant()){
					templateList = templateList.getDependant();
					if(templateList.getPosition() == position){
						return templateList;
					}
				}
			}
		}
		
		return null;
	}
	
	
	/***
	 * Returns a boolean if the structure is containing a template or not
	 *     1. Template starts with a {
	 *     2. Template final with a }
	 *     3. Template contains at least 0+ characters between open and close brackets
	 *     4. Template contains a : (colon) to seperate declaration and possibilities
	 * @param text
	 * @return
	 */
	public static boolean containsTemplate(String text) {
		int indexStart;
		int indexColon;
		int indexEnd;
		boolean foundTemplate = false;

		//If the passed in text is not valid (empty, null or too small), we return immediately
		if(text == null || text.length() < 4){
			return false;
		}

		//Search the brackets/colons until we have no more opening or closing brackets set or the structure is not good anymore
		try{
			indexStart = text.indexOf("{");
			// When a marker is missing, indexOf gives -1, so the sum falls below the start index
			// and the loop condition fails. A -1 start makes substring throw, and the catch turns
			// that into the "none found" state.
			indexColon = indexStart + text.substring(indexStart).indexOf(":");
			indexEnd = indexColon + text.substring(indexColon).indexOf("}");
		}
		catch(Exception e){
			indexStart = -1;
			indexColon = -1;
			indexEnd = -1;
		}
		
		//Loop through the text, until we found a real template
		while(0 <= indexStart && indexStart <= indexColon && indexColon <= indexEnd){
			//Check if the indexes are found
			if(!TemplateText.hasDescriptor(indexStart, indexColon, text)){
				//Strip of the rest
				text = text.substring(indexEnd + 1, text.length());
				//Search the brackets/colons until we have no more opening or closing brackets set or the structure is not good anymore
				try{
					indexStart = text.indexOf("{");
					indexColon = indexStart + text.substring(indexStart).indexOf(":");
					indexEnd = indexColon + text.substring(indexColon).indexOf("}");
				}
				catch(Exception e){
					indexStart = -1;
					indexColon = -1;
					indexEnd = -1;
				}
				continue;
			}
			
			//All was okay, template was found
			foundTemplate = true;
			break;
		}
		
		return foundTemplate;
	}
	
	/***
	 * Returns the text with each template replaced by its first choice.
	 * If addTemplate is set, the choice is upper cased and put between brackets.
	 * @param text
	 * @param addTemplate
	 * @return
	 */
	public static String getDefaultText(String text, boolean addTemplate) {
		if(!TemplateText.containsTemplate(text)){
			return text;
		}
		
		String newText = "";
		
		int indexStart;
		int indexColon;
		int indexEnd;

		//Search the brackets/colons until we have no more opening or closing brackets set or the structure is not good anymore
		try{
			indexStart = text.indexOf("{");
			indexColon = indexStart + text.substring(indexStart).indexOf(":");
			indexEnd = indexColon + text.substring(indexColon).indexOf("}");
		}
		catch(Exception e){
			indexStart = -1;
			indexColon = -1;
			indexEnd = -1;
		}
		
		//Loop through the text, until we found a real template
		while(0 <= indexStart && indexStart <= indexColon && indexColon <= indexEnd){
			//Check if the indexes are found
			if(!TemplateText.hasDescriptor(indexStart, indexColon, text)){
				//Append the text we have up to now
				newText += text.substring(0, indexEnd + 1);
			}
			else{	
				//Append the part before the start token
				String textToAppend = text.substring(0, indexStart).trim();
				if(textToAppend.length() > 0){
					newText += textToAppend + " ";
				}
				
				//Append the first part after the colon
				String[] textElements = text.substring(indexColon+1, indexEnd).split(",");
				// split always returns at least one element, so an empty body such as "{k:}"
				// appends an empty choice rather than skipping.
				if(textElements.length > 0){
					if(addTemplate) {
						newText += "{" + textElements[0].toUpperCase().trim() + "} ";
					} else {
						newText += textElements[0].trim() + " ";
					}
				}
			}
			//Strip of the part that we have parsed
			text = text.substring(indexEnd + 1, text.length());
			
			//Search the brackets/colons until we have no more opening or closing brackets set or the structure is not good anymore
			try{
				indexStart = text.indexOf("{");
				indexColon = indexStart + text.substring(indexStart).indexOf(":");
				indexEnd = indexColon + text.substring(indexColon).indexOf("}");
			}
			catch(Exception e){
				indexStart = -1;
				indexColon = -1;
				indexEnd = -1;
			}
		}
		
		//Append the last part to the new text, if there are still some leftovers
		if(text.trim().length() > 0){
			newText += text.trim();
		}
		
		return newText;
	}
	
	/**
	 * Builds the cross product of all template keys, as "k1:v1;k2:v2". Order follows HashMap key
	 * order. For example, keys with 2 and 3 entries give 6 strings, and if any key has no entries
	 * the result is empty.
	 */
	public List<String> getPermutations(){
		List<String> permutations = new ArrayList<String>();
		TemplateEntryList entries;
		List<String> newPerms;
		
		for(String templateId : this.getTemplateKeys()){
			//Retrieve all the possible values
			newPerms = new ArrayList<String>();
			// On the first key the values seed the list instead of being appended.
			boolean previousPerms = (permutations.size() > 0);

			//Get all the values for the given template Id
			entries = this.getTemplateByKey(templateId);
			String perm = "";
			// Only the head list of each key is iterated, so AUTO dependants add no permutations
			// of their own.
			for(TemplateEntry entry : entries){
				perm = templateId + ":" + entry.getText();
				
				//If we don't have permutations yet
				if(previousPerms == false){
					//We add directly to the permutations
					newPerms.add(perm);
				}
				else{
					//We have to add it to each known permutation
					for(String currentPerm : permutations){
						newPerms.add(currentPerm + ";" + perm);
					}
				}
			}
			
			//Rename the new permutations
			permutations.clear();
			permutations.addAll(newPerms);	
			if(permutations.isEmpty()){
				break;
			}
		}
		
		return permutations;
	}
	
	/***
	 * Returns the text with the selection parsed into it.
	 * The text selection is: Key1:Value1;Key2:Value2
	 * @param selection
	 * @return
	 * @throws NoTemplateSelectionException
	 */
	public String applySelection(String selection) throws NoTemplateSelectionException{
		//Transform the string into a hashmap with key:value pairs
		Map<String, String> selectionPairs = this.asKeyValuePairs(selection);
		//And process these pairs
		return this.applySelection(selectionPairs);
	}
	
	/***
	 * Transform the string into a hashmap with key:value pairs.
	 * The text selection is: Key1:Value1;Key2:Value2
	 * @param selection
	 * @return
	 */
	public Map<String, String> asKeyValuePairs(String selection){
		Map<String, String> selectionPairs = new HashMap<String, String>();
		
		//Split each template choice that is separated by a ; sign
		for(String selectionKeyValuePair : selection.split(";")){
			//Trim the keyValuePair
			selectionKeyValuePair = selectionKeyValuePair.trim();
			
			//If no content is set, continue to next part
			if(selectionKeyValuePair.length() <= 0){
				continue;
			}
			
			//Split the key:value pairs
			String[] keyValuePair = selectionKeyValuePair.split(":");
			//If length of split is larger than 1, we can have a correct key value pair
			if(keyValuePair.length > 1){
				selectionPairs.put(keyValuePair[0].trim(), keyValuePair[1].trim());
			}
		}
		
		return selectionPairs;
	}
	
	public String applySelection(Map<String, String> selection) throws NoTemplateSelectionException{
		return this.applySelection(selection, false);
	}
	
	/***
	 * In each entry, you can choose whether they are selected or marked as free. This last marking allows us to 
	 * add free text entered by the user.
	 * @param selection The pairs of template type and its value
	 * @param allowFreeChoice  Set this to false if you don't want free choices to be made, true if you want to be able to introduce new values.
	 * @return
	 * @throws NoTemplateSelectionException
	 */
	public String applySelection(Map<String, String> selection, boolean allowFreeChoice) throws NoTemplateSelectionException{
		//Starting from the default text, each part of the user chosen
		List<String> selectedText = this.getDefaultTextAsList();
		
		//TODO: Check for the type of template, if it is not user than we do not have a choice?
		//For each template key, we have a specific choice that we have to apply to the template part
		for(String templateKey : this.getTemplateKeys()){
			//Get the selection that we should apply, if no choice was set upfront, throw an exception telling that a template wasn't complete
			String templateValue = selection.get(templateKey);
			if(templateValue == null){
				throw new NoTemplateSelectionException(templateKey, this.getDefaultText());
			}
			
			//Retrieve the template entries list from the template
			TemplateEntryList entryList = this.getTemplateByKey(templateKey);
			
			//Get the entry which is linked with the template value
			TemplateEntry entry = entryList.getEntryByValue(templateValue);
			if(entry != null){
				// Dependants are matched by entry index, not by text, so an AUTO template must
				// have at least as many choices as its USER head, or getEntryByIndex may fail.
				int i = entry.getEntryIndex();
				
				//Set the master value
				selectedText.set(entry.getPosition(), entry.getText());
				
				//If we have a dependent attached, we also need to set its value
				while(entryList.hasDependant()){
					entryList = entryList.getDependant();
					entry = entryList.getEntryByIndex(i);
					selectedText.set(entry.getPosition(), entry.getText());
				}
			}
			//Couldn't find the entry: use the value as free text if allowed, otherwise throw an exception
			else{
				if(allowFreeChoice == true){
					// Free text has no index that could be mapped onto dependants, so it is
					// refused whenever the key has any.
					if(entryList.hasDependant()){
						throw new NoTemplateSelectionException("No template selection could be made for the dependents of template with key '"+templateKey+"' and the free text value '" + templateValue + "'. Free text input is only possible for single templates.", templateKey, this.getDefaultText());
					}
					else{
						//Setting free choice to master template
						selectedText.set(entryList.getPosition(), templateValue);
					}
				}
				else{
					//We build the exception message
					String message = "The value '" + templateValue + "' does not exist in the template {" + templateKey + ":";
					for(TemplateEntry listEntry : entryList){
						message += listEntry.getText() + ", ";
					}
					//Strip out last ", " addition
					if(message.endsWith(", ")){
						message = message.substring(0, message.length()-2);
					}
					message += "}.";
					throw new NoTemplateSelectionException(message, templateKey, this.getDefaultText());
				}
			}
		}
		
		//Build a new  string text by concatenating the default template entries with the previously selected template values
		StringBuffer processedText = new StringBuffer();
		// Parts are joined without separators, whereas getDefaultText joins them with spaces, so
		// the two outputs differ in spacing.
		for(int i=0; i < selectedText.size(); i++){
			processedText.append(selectedText.get(i));
		}
		
		//Return the processed text with the selected template entries
		return processedText.toString();
	}
	
	/***
	 * Returns the entries of all templates matching the selected values, sorted by their position in the text
	 * @param selection
	 * @return
	 */
	public List<TemplateEntry> getEntrySelection(Map<String, String> selection){
		List<TemplateEntry> selectionTemplates = null;
		
		//Loop through pairs
		for(Map.Entry<String, String> choicePair : selection.entrySet()){
			//Get complete template 
			TemplateEntryList entryList = this.getTemplateByKey( choicePair.getKey());
			//Get index from entry
			int entryIndex = entryList.getEntryByValue(choicePair.getValue()).getEntryIndex();
			
			//Get all entries related to this one
			List<TemplateEntry> entries = entryList.getAllEntriesByIndex(entryIndex);
			if(selectionTemplates == null){
				// The first key's list is kept and later lists are added to it, so the returned
				// list may be the one built by getAllEntriesByIndex.
				selectionTemplates = entries;
			}
			else{
				selectionTemplates.addAll(entries);
				
				//Sort the list based on the location of the template (based on location in the text)
				Collections.sort(selectionTemplates, new Comparator<TemplateEntry>(){
					@Override
					public int compare(TemplateEntry entry1, TemplateEntry entry2){
						// Subtraction is safe here because positions are small non-negative part
						// counters.
						return entry1.getPosition() - entry2.getPosition();
					}
				});
				
			}
		}
		return selectionTemplates;
	}
	
	private String getDefaultText(){
		StringBuffer templateTextWithDefault = new StringBuffer();
		
		//Go from left to right
		for(int i=0; i < this.getPartCount(); i++){
			//If the part is static text, we add the text as such
			if(this.getPartTypeAt(i).equals(String.class)){
				templateTextWithDefault.append(this.getStringAt(i));
			}
			//If a template is setn, we add the text of the first entry
			else{
				TemplateEntryList templateEntryList = this.getTemplateAt(i);
				if(templateEntryList.size() > 0){
					templateTextWithDefault.append(templateEntryList.getEntryByIndex(0).getText());
				}
			}
			templateTextWithDefault.append(" ");
		}
		
		return templateTextWithDefault.toString().trim();
	}
	
	private List<String> getDefaultTextAsList(){
		List<String> templateTextWithDefault = new ArrayList<String>(this.getPartCount());
		
		//Go from left to right
		for(int i=0; i < this.getPartCount(); i++){
			//If the part is static text, we add the text as such
			if(this.getPartTypeAt(i).equals(String.class)){
				templateTextWithDefault.add(this.getStringAt(i));
			}
			//If a template is setn, we add the text of the first entry
			else{
				TemplateEntryList templateEntryList = this.getTemplateAt(i);
				if(templateEntryList.size() > 0){
					templateTextWithDefault.add(templateEntryList.getEntryByIndex(0).getText());
				}
				else{
					// An empty string keeps list index equal to part position, so applySelection
					// can set entries by position.
					templateTextWithDefault.add("");
				}
			}
		}	
		return templateTextWithDefault;
	}
	
	private void createTemplateStructure(String text){
		int indexStart;
		int indexColon;
		int indexEnd;

		//Search the brackets/colons until we have no more opening or closing brackets set or the structure is not good anymore
		try{
			indexStart = text.indexOf("{");
			indexColon = indexStart + text.substring(indexStart).indexOf(":");
			indexEnd = indexColon + text.substring(indexColon).indexOf("}");
		}
		catch(Exception e){
			indexStart = -1;
			indexColon = -1;
			indexEnd = -1;
		}
		
		//Loop through the text
		counter = 0;
		while(0 <= indexStart && indexStart < indexColon && indexColon < indexEnd){
			//Check if the indexes are found
			if(!TemplateText.hasDescriptor(indexStart, indexColon, text)){
				//Add whatever is found in previous text as a whole on the previous position (plus size of the templates)
				String rawText = text.substring(0, indexEnd + 1);
				if(rawText.length() > 0){
					this.textParts.put(this.counter, rawText);
				}
			}
			else{
				//Add whatever is found in previous text as a whole on the previous position (plus size of the templates)
				String rawText = text.substring(0, indexStart);
				if(rawText.length() > 0){
					// Leading text takes its own position, and the template gets the next one. For
					// example, "Hi {n:a,b} x" gives text at 0, the template at 1 and " x" at 2.
					this.textParts.put(this.counter++, rawText);
				}
				
				String key = text.substring(indexStart + 1, indexColon).trim();
				TemplateType templateType = TemplateType.USER;
				//If we have a key that contains the ~ sign we know that we have an automatic (dependent) template
				if(key.contains("~")){
					//We mark the template as automatic
					templateType = TemplateType.AUTO;
					//Remove the ~ sign
					key = key.replace("~", "").trim();
				}

				//Get all the descriptors that are found between the colon and the closing bracket
				String[] descriptors = (indexColon + 1 < indexEnd) ? text.substring(indexColon + 1, indexEnd).split(",") : new String[0];

				////////////////////////////////////////////////////////////////
				//Create the template
				//Create the inner one & store each possibility
				TemplateEntryList templateEntryList = new TemplateEntryList(key, this.counter, templateType);
				for(int i = 0; i< descriptors.length; i++){
					templateEntryList.add( new TemplateEntry(templateEntryList, key, i, this.counter, descriptors[i].trim()));
				}
				
				//If we don't have yet this kind of a template
				if(!this.templates.containsKey(key)){
					//We simply add the template to our list
					this.templates.put(key, templateEntryList);
				}
				//If we have the same template key already set
				else{
					//If this one is not beeing a primary (master is not a user template choice) the normal dependant stuff can be followed
					if(templateType == TemplateType.AUTO){
						//Adding the depentant to the stored template
						this.templates.get(key).addDependent(templateEntryList);
					}
					//If we try to add another user template,we replace the previous one, and simply add the previously put one as the depentant
					else{
						// A repeated USER key becomes the new head with the old chain as its
						// dependant, and verifyMultiplePrimaryTemplates later rejects this.
						templateEntryList.addDependent(this.templates.remove(key));
						//Add the new template to the list of templates, and put the old one as the depentant
						this.templates.put(key, templateEntryList);
					}
				}
			}

			//Strip of the part that we have parsed
			text = text.substring(indexEnd + 1, text.length());
			//Reset the counting indexes
			try{
				indexStart = text.indexOf("{");
				indexColon = indexStart + text.substring(indexStart).indexOf(":");
				indexEnd = indexColon + text.substring(indexColon).indexOf("}");
			}
			catch(Exception e){
				indexStart = -1;
				indexColon = -1;
				indexEnd = -1;
			}
			
			//We increase the counting element to manage template positions
			counter++;
		}
		
		//Last part, if something remained to be processed from the text
		if(text.trim().length() > 0){
			//Add whatever is found in previous text as a whole on the previous position (plus size of the templates)
			this.textParts.put(this.counter++, text);
		}
	}
	
	
	/***
	 * Returns a boolean if the group is containing a descriptor (which is temlate related)
	 * @param indexStart
	 * @param indexColon
	 * @param message
	 * @return
	 */
	private static boolean hasDescriptor(int indexStart, int indexColon, String message) {
		boolean hasDescriptor = false;

		// A key needs at least one character between '{' and ':'. The message argument is not
		// read.
		if(indexStart != -1 && (indexStart + 1) < indexColon){
			hasDescriptor = true;
		}
		
		return hasDescriptor;
	}
	

	@Override
	public String toString(){
		return this.getDefaultText();
	}
}
