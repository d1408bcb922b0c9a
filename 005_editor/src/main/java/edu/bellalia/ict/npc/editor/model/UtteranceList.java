/*
 * Declares lookup of editor utterances by text with speaker or by ID, a membership test by ID, and
 * adding one with an int result.
 */
package edu.bellalia.ict.npc.editor.model;

import edu.bellalia.ict.dialog.model.Speaker;

import java.util.List;

public interface UtteranceList {

  List<EditorUtterance> getUtterances();

  int findIndexOfWithText(String inText, Speaker inSpeaker);

  int findIndexOfWithID(String inID);

  int addEditorUtterance(EditorUtterance inEditorUtterance);

  boolean containsUtteranceWithID(String inID);

}
