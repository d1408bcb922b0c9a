/*
 * Specializes the utterance editor for the model's questions. It supplies the question list,
 * header, selection key and table ID, and adds two clarity score columns. Its validity check makes
 * bad questions among those with shared texts an error. Script editing is turned off while the
 * binding group is built, and each category panel is visible only while its category allows
 * question editing. Link values and their estimations for a pair of utterances come straight from
 * the document model.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.bb.BindingUtilities;

import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.view.EditorCellRenderer;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;

class QuestionEditor extends UtteranceEditor {

	/**
	 * Value returned by getID to identify this editor's table.
	 */
	public static final String kTableName = "Question";

	public QuestionEditor(EditorDocument inDocument) {
		super(inDocument);
		init();
	}
	

	@SuppressWarnings("rawtypes")
	@Override
	protected BindingGroup makeBindingGroup() {
		BindingGroup bg = super.makeBindingGroup();
		// Script editing is disabled as part of building the binding group, after the superclass
		// bindings exist.
		setSupportingScriptEditing(false);
		return bg;
	}

	@Override
	protected void addClarityColumns(BindingUtilities.JTableBindingHelper tb) {
		EditorCellRenderer dataRenderer = new UtteranceViewer.ScoreCellRenderer(
				mUtteranceTableBackgroundColorProvider,
				EditorCellRenderer.kForeground);

		// Each column reads a nested path, here estimations.clarityRelativeToAnswers, shown as a
		// Float with the shared score renderer and the same size arguments as its sibling column.
		Binding b = tb.bindTableColumn(BindingUtilities.compoundProperty(
						"estimations", "clarityRelativeToAnswers"),
				60, 60, 80, "clarityRelativeToAnswers", dataRenderer,
				Float.class);
		// When the estimations path cannot be read, for example because estimations is null, the
		// cell shows an empty string.
		b.setSourceUnreadableValue("");

		b = tb.bindTableColumn(BindingUtilities.compoundProperty("estimations",
						"clarityRelativeToQuestions"),
				60, 60, 80, "clarityRelativeToQuestions",
				dataRenderer, Float.class);
		b.setSourceUnreadableValue("");
	}

	@Override
	ValidStatus noErrorValidStatus() {
		// Status used when nothing is wrong: VALID with the questions-ok message.
		return new ValidStatus(ValidStatus.Type.VALID, Application
				.sharedInstance().getResourceBundle()
				.getString("status_questions_ok"));
	}

	@Override
	protected String getHeaderText() {
		return Application.sharedInstance().getResourceBundle()
				.getString("UE_Header_Questions");
	}

	@Override
	protected String getSelectionKey() {
		return "selection_question";
	}

	@Override
	protected String getID() {
		return kTableName;
	}

	@Override
	protected UtteranceViewer.CategoryEditor makeCategoryEditor() {
		return new QuestionCategoryEditor();
	}

	@Override
	protected EditorUtteranceList getUtteranceList() {
		return getDocument().getModel().getQuestions();
	}

	@Override
	ValidStatus computeValidStatus() {
		// badCount counts bad questions overall and badSharedTextCount those among questions sharing
		// texts. Only badSharedTextCount above zero makes the status an error, and both counts go
		// into the message.
		int badCount = getBadCount(getUtteranceList());
		int badSharedTextCount = getBadCount(getUtteranceList()
				.getUtterancesWithSharedTexts());
		// Example: 3 bad questions, 1 of them sharing text, give ERROR with message arguments 1
		// and 3; 3 bad questions with none sharing text give the no-error status.
		return (badSharedTextCount > 0) ? (new ValidStatus(ValidStatus.Type.ERROR, Application
				.sharedInstance().getResourceBundle()
				.getString("status_questions_error", badSharedTextCount, badCount)))
				: (getNoErrorValidStatus());

	}

	@Override
	ValidStatus getValidStatus(EditorUtterance inUtterance) {
		// A non-VALID result from the superclass is kept as is; only questions that pass are
		// further checked by getSameUtteranceTextStatus.
		ValidStatus vs = super.getValidStatus(inUtterance);
		if (vs.getType() != ValidStatus.Type.VALID) {
			return vs;
		}
		return getSameUtteranceTextStatus(inUtterance);
	}

	@Override
	protected byte getLinkValue(EditorUtterance inMyUtterance,
			EditorUtterance inHisUtterance) {
		// The editor keeps no link data of its own and asks the document model for each pair.
		return getDocument().getModel().getLinkValue(inMyUtterance,
				inHisUtterance);
	}

	@Override
	protected float getLinkValueEstimation(EditorUtterance inMyUtterance,
			EditorUtterance inHisUtterance) {
		return getDocument().getModel().getLinkValueEstimation(inMyUtterance,
				inHisUtterance);
	}

	/**
	 * Category editor over the model's question list that ties each category panel's main panel
	 * visibility to its category.
	 */
	class QuestionCategoryEditor extends UtteranceCategoryEditor {
		QuestionCategoryEditor() {
			super(QuestionEditor.this.getDocument().getModel().getQuestions());
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected CategoryEditorPanel addCategory(int inIndex,
				EditorCategory inCategory) {
			CategoryEditorPanel cep = super.addCategory(inIndex, inCategory);
			// A read binding keeps the main panel's visibility equal to the category's
			// questionEditingAllowed and follows its changes; it joins the panel's own binding
			// group.
			cep.getBindingGroup().addBinding(
					Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ,
							inCategory, BeanProperty.create("questionEditingAllowed"), cep.getMainPanel(),
							BeanProperty.create("visible")));
			return cep;
		}
	}
}
