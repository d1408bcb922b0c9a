/*
 * Creates a new account for the list controller. The user picks an account provider from a dialog,
 * and the new account is inserted into the selected person's network identity context. Every path
 * that produces no account ends in InstantiationException, which the caller receives instead of a
 * new object.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.ListController;

import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.AccountFactory;
import edu.bellalia.ict.npc.editor.model.Person;

import java.util.List;

import javax.swing.JOptionPane;

class NewAccountController extends ListController<Account> {
	final PersonEditor editor;
	NewAccountController(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public Account newObject() throws InstantiationException {
		Object[] infos = AccountFactory.defaultFactory().getProviders()
				.toArray();

		// Providers are offered as a choice list with the first one preselected; with no providers
		// the default choice is null.
		AccountFactory.AccountProvider info = (AccountFactory.AccountProvider) JOptionPane
				.showInputDialog(
						editor.getContentPane(),
						Application.sharedInstance().getResourceBundle()
								.getString("CreateNewAccountMessage"),
						Application.sharedInstance().getResourceBundle()
								.getString("CreateNewAccountTitle"),
						JOptionPane.PLAIN_MESSAGE, null, infos,
						infos.length > 0 ? infos[0] : null);
		// Cancelling the dialog returns null, which is reported as a failure to create.
		if (info == null)
			throw new InstantiationException();

		try {
			List<Person> people = editor.mPersonList.getSelectedObjects();
			// Only a single selected person can receive the account; otherwise no instance is made
			// and the method falls through to the exception, even though the dialog was already
			// shown.
			if (people.size() == 1) {
				Account a = info.newInstance();
				people.get(0).getNetworkIdentity()
						.getManagedObjectContext().insertObject(a);
				return a;
			}
		} catch (Exception ex) {
			// A failure while creating or inserting the account is shown to the user and then
			// reported to the caller as a failure to create.
			editor.getDocument().presentError(ex);
		}
		throw new InstantiationException();
	}

}
