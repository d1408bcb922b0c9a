/*
 * Creates a person whose parent is the model's default speaker and whose last name is a localized
 * placeholder made unique among the speakers, then inserts the person into the model's context.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.ListController;

import edu.bellalia.ict.npc.editor.model.Person;

class NewPersonController extends ListController<Person> {
	final PersonEditor editor;
  NewPersonController(PersonEditor editor) {
		this.editor=editor;
	}
	@Override
	public Person newObject() {
		Person p = editor.getDocument().getDialogManager().makePerson();
		p.setParent(editor.getModel().getDefaultSpeaker());
		String name = Application.sharedInstance().getResourceBundle()
				.getString("Person_Nobody");
		p.setLastName(name);
		int i = 0;
		// The loop retries while indexOfSpeaker finds a match. The first name tried is
		// Person_Nobody, then Person_NobodyDouble formatted with an empty suffix, then " 1", " 2"
		// and so on.
		while (editor.getModel().indexOfSpeaker(p) >= 0) {
			name = Application.sharedInstance()
					.getResourceBundle()
					.getString("Person_NobodyDouble",
							(i == 0) ? ("") : (" " + i));
			i++;
			p.setLastName(name);
		}
		editor.getModel().getManagedObjectContext().insertObject(p);
		return p;
	}
}
