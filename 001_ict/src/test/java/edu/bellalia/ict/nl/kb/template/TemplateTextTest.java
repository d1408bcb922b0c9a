/*
 * Exercises TemplateText on {key:a,b} templates: default text, the permutations of all choices,
 * selections that also set {~key:...} dependants, free text in place of a choice, and the errors
 * for missing selections and for keys without exactly one primary occurrence. It ends with
 * TemplateVerifier.
 */
package edu.bellalia.ict.nl.kb.template;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import edu.bellalia.ict.nl.kb.template.util.TemplateVerifier;

public class TemplateTextTest {

	@Test
	public void defaultTextAndPermutations() throws Exception {
		assertEquals("Hi a x", TemplateText.getDefaultText("Hi {n:a,b} x", false));
		assertEquals("Hi {A} x", TemplateText.getDefaultText("Hi {n:a,b} x", true));
		assertEquals("v ", TemplateText.getDefaultText("{k:v}", false));
		// Empty braces {:} stay as text and lose the space after them, and each chosen occurrence
		// is followed by one space, as the trailing blank in the line above also shows.
		assertEquals("x {:}y a ", TemplateText.getDefaultText("x {:} y {k:a,b}", false));
		TemplateText t = new TemplateText("{n:a,b} and {m:x,y,z}");
		// Two choices times three give 6 permutations, each written as key:value pairs joined by a
		// semicolon, in either key order.
		assertEquals(6, t.getPermutations().size());
		assertTrue(t.getPermutations().contains("n:b;m:z") || t.getPermutations().contains("m:z;n:b"));
	}

	@Test
	public void selectionAppliesToAutoDependants() throws Exception {
		TemplateText t = new TemplateText("I {n:like,hate} it, I {~n:do,don't}.");
		// Choosing hate, index 1 of n, also takes index 1 of the dependant, so the second
		// occurrence becomes don't; the selection holds one entry per occurrence.
		assertEquals("I hate it, I don't.", t.applySelection("n:hate"));
		assertEquals(2, t.getEntrySelection(t.asKeyValuePairs("n:hate")).size());
		assertEquals("x {:} y a", new TemplateText("x {:} y {k:a,b}").applySelection("k:a"));
	}

	@Test
	public void freeChoice() throws Exception {
		Map<String, String> choice = new HashMap<String, String>();
		choice.put("n", "free");
		assertEquals("I free it", new TemplateText("I {n:like,hate} it").applySelection(choice, true));
		try {
			new TemplateText("I {n:like,hate} it {~n:a,b}").applySelection(choice, true);
			fail("free text with dependants");
		} catch (NoTemplateSelectionException e) {
			assertTrue(e.getMessage().contains("Free text"));
		}
		try {
			new TemplateText("I {n:like,hate} it").applySelection(choice, false);
			fail("free text refused");
		} catch (NoTemplateSelectionException e) {
			assertTrue(e.getMessage().contains("{n:like, hate}"));
		}
	}

	@Test(expected = NoTemplateSelectionException.class)
	public void missingSelection() throws Exception {
		new TemplateText("{n:a,b} {m:c,d}").applySelection("n:a");
	}

	@Test
	public void primaryTemplateDefinitions() throws Exception {
		assertNull(TemplateText.create("{~n:a,b} text"));
		try {
			new TemplateText("{n:a,b} and {n:c,d}");
			fail("repeated user key");
		} catch (PrimaryTemplateDefinitionException e) {
			assertTrue(e.getMessage().contains("'n'"));
		}
		assertNull(TemplateText.create("no template"));
	}

	@Test
	public void verify() throws Exception {
		TemplateVerifier verifier = new TemplateVerifier();
		assertTrue(verifier.verify("plain text"));
		assertTrue(verifier.verify(null));
		// TemplateProcessing declares no fooKeyValues field, so foo has no allowed values and the
		// text fails.
		assertFalse(verifier.verify("{foo:a,b} text"));
	}
}
