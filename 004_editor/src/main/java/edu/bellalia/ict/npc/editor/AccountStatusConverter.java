/*
 * Converts an account state into localized display text for a read-only binding.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.bb.BindingUtilities;

import edu.bellalia.ict.npc.editor.model.Account;

/**
 * Display the status of the account in plain text
 */
class AccountStatusConverter extends
		BindingUtilities.ReadOnlyConverter<Account.State, String> {
	final PersonEditor editor;
	AccountStatusConverter(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public String convertForward(Account.State value) {
		// A null state is shown as kDisconnected, so the key becomes accountStatus_kDisconnected;
		// otherwise the key is accountStatus_ followed by the state's string form.
		return Application.sharedInstance().getResourceBundle()
				.getString("accountStatus_" + ((value != null) ? (value) : Account.State.kDisconnected));
	}
}
