/*
 * Decides whether a template string is acceptable. Input with no template passes. Templated input
 * must parse, its user entries must come from allowed value lists, and it must accept every one of
 * its permutations as a selection. verify drives the flow and hands the syntax decision to
 * isSyntaxErrorInTemplate, which combines a parse attempt, a bracket-and-dot scan of the raw text
 * and a reflective lookup of allowed values. PrimaryTemplateDefinitionException reaches the caller
 * instead of becoming false when the raw-text scan finds nothing.
 */
package edu.bellalia.ict.nl.kb.template.util;

import edu.bellalia.ict.nl.kb.template.NoTemplateFoundException;
import edu.bellalia.ict.nl.kb.template.NoTemplateSelectionException;
import edu.bellalia.ict.nl.kb.template.PrimaryTemplateDefinitionException;
import edu.bellalia.ict.nl.kb.template.TemplateEntry;
import edu.bellalia.ict.nl.kb.template.TemplateEntryList;
import edu.bellalia.ict.nl.kb.template.TemplateProcessing;
import edu.bellalia.ict.nl.kb.template.TemplateText;
import edu.bellalia.ict.nl.kb.template.TemplateType;

import java.util.Arrays;
import java.util.List;

public class TemplateVerifier {
	
	/**
	 * Returns true for null or template-free input. Returns false on a syntax error, or when
	 * parsing or applying a selection throws a null pointer, missing-template or missing-selection
	 * exception.
	 */
	public boolean verify(String templateString) throws PrimaryTemplateDefinitionException {
		if (templateString == null) {
			return true;
		}
		try {
			// tempString differs from templateString only if the input contains "[", "]" or ".",
			// which the isParseException check in isSyntaxErrorInTemplate relies on.
			String tempString = templateString.replace("[", "{").replace(".", ",").replace("]", "}");
			if (TemplateText.containsTemplate(templateString)) {
				if (isSyntaxErrorInTemplate(templateString, tempString)) {
					return false;
				}
				TemplateText template = new TemplateText(templateString);
				// Each permutation is applied only as a check and the results are discarded, so a
				// selection that cannot be applied shows up as one of the caught exceptions.
				for (String string : template.getPermutations()) {
					template.applySelection(string);
				}
				return true;
			} else {
				return true;
			}
		} catch (NullPointerException e) {
			return false;
		} catch (NoTemplateFoundException e) {
			return false;
		} catch (NoTemplateSelectionException e) {
			return false;
		}
	}
	
	private boolean isSyntaxErrorInTemplate(String templateString, String tempString) throws PrimaryTemplateDefinitionException {
		TemplateText  templateText = null;
		boolean isParseException = false;
		if (TemplateText.containsTemplate(templateString)) {
			try {
				templateText = new TemplateText(templateString);
			} catch (NullPointerException e) {
				isParseException = true;
			} catch (NoTemplateFoundException e) {
				isParseException = true;
			} catch (PrimaryTemplateDefinitionException e) {
				// A primary-definition failure counts as a syntax error only when the raw text has
				// square brackets or a dot inside a braced key; otherwise it is rethrown.
				if (isSyntaxErrorInTemplatedPart(templateString)) {
					isParseException = true;
				} else {
					throw e;
				}
			}
		}
		// A parse failure counts only if the input held '[', ']' or '.'. Otherwise templateText
		// stays null and the correctness check below returns false.
		boolean isSyntaxError = isParseException && !templateString.equals(tempString);
		if (!isSyntaxError) {
			isSyntaxError = checkParsedTemplateCorrectness(templateText);
		}
		return isSyntaxError;
	}
	/**
	 * Returns true at the first USER entry whose lowercased text is missing from its allowed list,
	 * or whose list cannot be read. Null input or no USER keys gives false.
	 */
	private boolean checkParsedTemplateCorrectness(TemplateText templateText) {
		if (templateText != null) {
			for (String templateKey : templateText.getTemplateKeys()) {
				TemplateEntryList templateEntries = templateText.getTemplateByKey(templateKey);
				if (templateEntries.getType().equals(TemplateType.USER)) {
					for (TemplateEntry templateEntry : templateEntries) {
						String entryText = templateEntry.getText().toLowerCase();
						try {
							// allowed values are looked up in TemplateProcessing as "<key>KeyValues"
							List<String> list = Arrays.asList(((String[]) TemplateProcessing.class.getField(templateKey.toLowerCase() + "KeyValues").get(null)));
							if (!list.contains(entryText)) {
								return true; //entry is not a known value for this key
							}
							continue;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Any square bracket is an error at once. Otherwise each '{...:...}' span is scanned in turn,
	 * and a dot anywhere from the brace up to the closing brace is an error.
	 */
	private boolean isSyntaxErrorInTemplatedPart(String templatedInput) {
		if (templatedInput.contains("[") || templatedInput.contains("]")) {
			return true;
		}
		int leftBracesIndex = -1;
		int colonIndex = -1;
		int rightBracesIndex = -1;
		String tempTemplatedInput = templatedInput;
		try {
			leftBracesIndex = tempTemplatedInput.indexOf("{");
			// With no '{', substring(-1) throws and the catch resets the indices, ending the scan.
			// A missing ':' or '}' drops an index below the one before it, which also stops the
			// loop. For "a{x:y.z}b": left 1, colon 3, right 7.
			colonIndex = leftBracesIndex + tempTemplatedInput.substring(leftBracesIndex).indexOf(":");
			rightBracesIndex = colonIndex + tempTemplatedInput.substring(colonIndex).indexOf("}");
		} catch (Exception e) {
			leftBracesIndex = -1;
			colonIndex = -1;
			rightBracesIndex = -1;
		}
		while (0 <= leftBracesIndex && leftBracesIndex <= colonIndex && colonIndex <= rightBracesIndex) {
			// In that example the span "{x:y.z" holds a dot, so this returns true.
			if (tempTemplatedInput.substring(leftBracesIndex, rightBracesIndex).contains(".")) {
				return true;
			}
			// The scan resumes just after the closing brace; the indices are recomputed against
			// this shorter string.
			tempTemplatedInput = tempTemplatedInput.substring(rightBracesIndex + 1, tempTemplatedInput.length());
			try {
				leftBracesIndex = tempTemplatedInput.indexOf("{");
				colonIndex = leftBracesIndex + tempTemplatedInput.substring(leftBracesIndex).indexOf(":");
				rightBracesIndex = colonIndex + tempTemplatedInput.substring(colonIndex).indexOf("}");
			} catch (Exception e) {
				leftBracesIndex = -1;
				colonIndex = -1;
				rightBracesIndex = -1;
			}
		}
		return false;
	}
}
