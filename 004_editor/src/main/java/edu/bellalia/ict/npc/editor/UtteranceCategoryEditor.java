/*
 * Keeps one category panel per category in a shared content pane and forwards the current
 * utterance selection to each one. setCategories drops the old panels, then builds, binds and
 * inserts a new panel at each category's index before revalidating. setUtterances passes the same
 * list to every panel present.
 */
package edu.bellalia.ict.npc.editor;

import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;

import java.util.ArrayList;
import java.util.List;

/**
 * One category panel per category, for the utterances selected in a list.
 */
public class UtteranceCategoryEditor extends UtteranceViewer.CategoryEditor {
	private final List<CategoryEditorPanel<EditorUtterance>> mPanels = new ArrayList<CategoryEditorPanel<EditorUtterance>>();

	public UtteranceCategoryEditor(EditorUtteranceList inList) {
	}

	@Override
	void setCategories(List<EditorCategory> inCategories) {
		// Both the list and the pane are emptied first, so each rebuild starts from no panels and
		// removed categories disappear.
		mPanels.clear();
		getContentPane().removeAll();
		for (int i = 0; i < inCategories.size(); i++) {
			CategoryEditorPanel<EditorUtterance> panel = addCategory(i, inCategories.get(i));
			panel.getBindingGroup().bind();
			mPanels.add(panel);
		}
		getContentPane().revalidate();
	}

	protected CategoryEditorPanel<EditorUtterance> addCategory(int inIndex, EditorCategory inCategory) {
		CategoryEditorPanel<EditorUtterance> panel = new CategoryEditorPanel<EditorUtterance>(inCategory);
		getContentPane().add(panel.getMainPanel(), inIndex);
		return panel;
	}

	@Override
	void setUtterances(List<EditorUtterance> inUtterances) {
		for (CategoryEditorPanel<EditorUtterance> p : mPanels) {
			p.setUtterances(inUtterances);
		}
	}
}
