/*
 * Watches property changes and asks the editor to expand its parent list when defaultSpeaker or
 * speakers changes; all other properties are ignored.
 */
package edu.bellalia.ict.npc.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ParentListListener implements PropertyChangeListener {
		final PersonEditor editor;
		ParentListListener(PersonEditor editor) {
			this.editor=editor;
		}
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("defaultSpeaker".equals(evt.getPropertyName())
					|| "speakers".equals(evt.getPropertyName())) {
				editor.expandParentList();
			}
		}
	}
