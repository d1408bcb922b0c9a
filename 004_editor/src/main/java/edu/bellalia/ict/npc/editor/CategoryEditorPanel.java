/*
 * Shows and sets one category's token on a group of utterances through a labelled combo box.
 * setUtterances rebuilds the choices as "-" followed by the category's tokens and picks the
 * current one. Choosing an item afterwards calls annotate, which replaces the category's token on
 * each utterance held.
 */
package edu.bellalia.ict.npc.editor;

import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.beansbinding.BindingGroup;

/**
 * The token of one category for the selected utterances: choosing a token annotates them with it
 * in place of their other tokens of the category.
 */
public class CategoryEditorPanel<U extends EditorUtterance> {
	private final EditorCategory mCategory;
	private final BindingGroup mBindingGroup = new BindingGroup();
	private final JPanel mMainPanel = new JPanel(new BorderLayout(4, 0));
	private final JComboBox<Object> mTokens = new JComboBox<Object>();
	private List<U> mUtterances = new ArrayList<U>();
	/**
	 * True while setUtterances rebuilds the box, so the action events fired by setModel and
	 * setSelectedItem don't annotate.
	 */
	private boolean mUpdating;

	public CategoryEditorPanel(EditorCategory inCategory) {
		mCategory = inCategory;
		mMainPanel.add(new JLabel(inCategory.getName()), BorderLayout.WEST);
		mMainPanel.add(mTokens, BorderLayout.CENTER);
		mTokens.addActionListener(e -> {
			if (!mUpdating) {
				annotate(mTokens.getSelectedItem() instanceof Token ? (Token) mTokens.getSelectedItem() : null);
			}
		});
	}

	public BindingGroup getBindingGroup() {
		return mBindingGroup;
	}

	public JComponent getMainPanel() {
		return mMainPanel;
	}

	public void setUtterances(List<U> inUtterances) {
		// Keeps the given list itself, not a copy; later choices annotate its elements.
		mUtterances = inUtterances;
		mUpdating = true;
		List<Object> items = new ArrayList<Object>();
		// The "-" item stands for no token: choosing it removes the category's tokens without
		// adding one.
		items.add("-");
		items.addAll(mCategory.getTokens());
		mTokens.setModel(new DefaultComboBoxModel<Object>(items.toArray()));
		Object selected = "-";
		// Only a single utterance shows its token; for none or several the box shows "-". If one
		// utterance holds several tokens of the category, the last one found is shown.
		if (inUtterances.size() == 1) {
			for (Token t : inUtterances.get(0).getAllAnnotations()) {
				if (t.getCategory() == mCategory) {
					selected = t;
				}
			}
		}
		mTokens.setSelectedItem(selected);
		mTokens.setEnabled(!inUtterances.isEmpty());
		mUpdating = false;
	}

	private void annotate(Token inToken) {
		for (U u : mUtterances) {
			// Tokens match by category identity, so all of the category's tokens are removed
			// before the new one is added.
			u.getAllAnnotations().removeIf(t -> t.getCategory() == mCategory);
			if (inToken != null) {
				u.addAnnotation(inToken);
			}
		}
	}
}
