/*
 * Toggles the login of the single selected account on behalf of a selected person: a connected
 * account is logged out and a disconnected one is logged in.
 */
package edu.bellalia.ict.npc.editor;

import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.Person;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

class LoginToggleListener implements ActionListener {
	final PersonEditor editor;
	LoginToggleListener(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		List<Account> accounts = editor.mAccountList.getSelectedObjects();
		// Acts only when exactly one account and a person are selected.
		if (accounts.size() == 1 && !editor.mPersonList.getSelectedObjects().isEmpty()) {
			Account a = accounts.get(0);
			// When several people are selected, only the first one is used.
			Person p = editor.mPersonList.getSelectedObjects().get(0);
			try {
				// A state other than kConnected or kDisconnected causes no action.
				if (a.getState() == Account.State.kConnected)
					a.logout(p);
				else if (a.getState() == Account.State.kDisconnected)
					a.login(p);
			} catch (IOException ex) {
				// Login or logout I/O failures are shown to the user instead of propagating.
				editor.getDocument().presentError(ex);
			}
		}
	}
}
