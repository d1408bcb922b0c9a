/*
 * Swing action that forwards its activation to the editor's choosePerson method and keeps no state
 * of its own.
 */
package edu.bellalia.ict.npc.editor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ChoosePersonAction extends AbstractAction {
	final PersonEditor editor;
	ChoosePersonAction(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		editor.choosePerson();
	}
}
