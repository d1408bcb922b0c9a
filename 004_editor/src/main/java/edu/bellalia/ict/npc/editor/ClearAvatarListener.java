/*
 * Button listener that removes the avatar from every person currently selected in the editor's
 * person list.
 */
package edu.bellalia.ict.npc.editor;

import edu.bellalia.ict.npc.editor.model.Person;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearAvatarListener implements ActionListener {
	final PersonEditor editor;
	ClearAvatarListener(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// With no selection the loop does nothing.
		for (Person p : editor.mPersonList.getSelectedObjects()) {
			p.setAvatar(null);
		}
	}
}
