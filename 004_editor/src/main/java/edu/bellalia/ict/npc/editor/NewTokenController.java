/*
 * Creates a token in the single selected category of the settings panel. It gets a fresh unique ID
 * and a localized default name, and is inserted through EditorToken.insertTokenIntoObjectContext
 * into the model's managed object context.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.ListController;
import com.leuski.util.Misc;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorToken;

import java.util.List;

class NewTokenController extends ListController<Token> {
	final SettingsPanel editor;
	NewTokenController(SettingsPanel editor) {
		this.editor = editor;
	}

	@Override
	public Token newObject() {
		List<EditorCategory> selectedCategories = editor.mCategoryList
				.getSelectedObjects();
		// Zero or several selected categories make creation fail with IllegalStateException, so
		// the caller must ensure that exactly one category is selected.
		if (selectedCategories.size() != 1) {
			throw new IllegalStateException(
					"there must be only ONE selected category");
		}

		return EditorToken.insertTokenIntoObjectContext(editor.getModel()
				.getManagedObjectContext(), selectedCategories.get(0), Misc.uniqueID(),
				Application.sharedInstance().getResourceBundle()
						.getString("settings_token_defaultname"));
	}
}
