package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.bb.BindingUtilities;

import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Bindings;

/**
 * Editor for the answer list, identified by the table name "Answer".
 */
class AnswerEditor extends UtteranceEditor {

	/**
	 * This name is also what getID returns.
	 */
	public static final String kTableName = "Answer";

	public AnswerEditor(EditorDocument inDocument) {
		super(inDocument);
		init();
	}

	/**
	 * Answers add no clarity columns.
	 */
	@Override
	protected void addClarityColumns(BindingUtilities.JTableBindingHelper tb) {
	}

	@Override
	ValidStatus noErrorValidStatus() {
		return new ValidStatus(ValidStatus.Type.VALID, Application.sharedInstance().getResourceBundle().getString("status_answers_ok"));
	}

	@Override
	protected String getHeaderText() {
		return Application.sharedInstance().getResourceBundle().getString("UE_Header_Answers");
	}

	@Override
	protected String getSelectionKey() {
		return "selection_answer";
	}

	@Override
	protected String getID() {
		return kTableName;
	}

	@Override
	protected UtteranceViewer.CategoryEditor makeCategoryEditor() {
		return new AnswerCategoryEditor();
	}

	@Override
	protected EditorUtteranceList getUtteranceList() {
		return getDocument().getModel().getAnswers();
	}

	@Override
	ValidStatus computeValidStatus() {
		return getNoErrorValidStatus();
	}

	/**
	 * Answers are linked from questions: the value is the model's for the selected question.
	 */
	@Override
	protected byte getLinkValue(EditorUtterance inMyUtterance, EditorUtterance inHisUtterance) {
		// The model takes the question first and the answer second, as Editor calls it; here the
		// other utterance is the question, so the arguments are swapped.
		return getDocument().getModel().getLinkValue(inHisUtterance, inMyUtterance);
	}

	/**
	 * The answer's score for the selected question, or for the test question when none is selected.
	 */
	@Override
	protected float getLinkValueEstimation(EditorUtterance inMyUtterance, EditorUtterance inHisUtterance) {
		// Swapped for the same reason as getLinkValue: question first, answer second.
		return getDocument().getModel().getLinkValueEstimation(inHisUtterance, inMyUtterance);
	}

	/**
	 * Category editor working on the model's answer list; a category's panel shows only while
	 * answerEditingAllowed is true.
	 */
	class AnswerCategoryEditor extends UtteranceCategoryEditor {
		AnswerCategoryEditor() {
			super(AnswerEditor.this.getUtteranceList());
		}

		@Override
		protected CategoryEditorPanel<EditorUtterance> addCategory(int inIndex, EditorCategory inCategory) {
			CategoryEditorPanel<EditorUtterance> cep = super.addCategory(inIndex, inCategory);
			// READ only: the panel follows the category's flag and never writes it back. The
			// binding goes into the panel's own group, so it lives and dies with that panel.
			cep.getBindingGroup().addBinding(Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, inCategory,
					BeanProperty.create("answerEditingAllowed"), cep.getMainPanel(), BeanProperty.create("visible")));
			return cep;
		}
	}
}
