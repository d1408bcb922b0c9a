/*
 * Binding converter that exposes the accounts of the selected person list, but only when exactly
 * one person is selected.
 */
package edu.bellalia.ict.npc.editor;

import edu.bellalia.ict.npc.editor.model.Account;
import edu.bellalia.ict.npc.editor.model.Person;

import java.util.List;

import org.jdesktop.beansbinding.Converter;

class AccountsConverter extends Converter<List<Person>, List<Account>> {
		final PersonEditor editor;
		AccountsConverter(PersonEditor editor) {
			this.editor=editor;
		}
		@Override
		public List<Account> convertForward(List<Person> value) {
			// One selected person yields that person's network identity accounts; zero or several
			// yield null.
			return (value.size() == 1) ? (value.get(0).getNetworkIdentity()
					.getAccounts()) : (null);
		}

		@Override
		public List<Person> convertReverse(List<Account> value) {
			// Reverse conversion always yields null, so the person list is never updated from
			// accounts.
			return null;
		}
	}
