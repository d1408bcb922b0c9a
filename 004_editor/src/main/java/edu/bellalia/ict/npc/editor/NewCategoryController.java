/*
 * Creates a category with a localized default name for the settings panel's list.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.ListController;

import edu.bellalia.ict.npc.editor.model.EditorCategory;

class NewCategoryController extends ListController<EditorCategory> {
	final SettingsPanel editor;
	NewCategoryController(SettingsPanel editor) {
		this.editor = editor;
	}
	@Override
	public EditorCategory newObject() {
		EditorCategory c = new EditorCategory();
		c.setName(Application.sharedInstance().getResourceBundle()
				.getString("settings_category_defaultname"));

		// The category is registered in the model's managed object context before the list
		// controller receives it.
		editor.getModel().getManagedObjectContext().insertObject(c);

		return c;
	}
}
