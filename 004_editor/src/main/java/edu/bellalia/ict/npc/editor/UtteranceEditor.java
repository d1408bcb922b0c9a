/*
 * Base of the question and answer tables. init, which a subclass calls once constructed, builds a
 * list controller over the subclass's utterance list and binds ID, text, link and score columns
 * plus the subclass's own columns. It also binds the ID and text fields to the selected rows.
 * Selection changes go to the category editor and are republished as the selectedUtterance
 * property. Changes to the list, to utterance texts and to categories refresh the status label and
 * the category panels. Link and score cells are computed against a counterpart set from outside,
 * while subclasses supply validation, link values and estimates.
 */
package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.af.ListController;
import com.leuski.af.bb.BindingUtilities;
import com.leuski.af.bb.ListObserver;

import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.model.EditorUtteranceList;
import edu.bellalia.ict.npc.editor.view.EditorCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

/**
 * An editable table of utterances (questions or answers): ID, text, the link value and the
 * estimated score relative to the utterance selected on the other side, validity, the tokens of
 * the selected utterances, and buttons to add and remove utterances.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class UtteranceEditor extends UtteranceViewer {
	// Fired with the old and new first selected utterance whenever the table selection changes.
	public static final String kPropertySelectedUtterance = "selectedUtterance";

	private final JPanel mContentPane = new JPanel(new BorderLayout(0, 4));
	private final JTable mTable = new JTable();
	private final JLabel mStatus = new JLabel();
	private final ScriptEditor mScriptEditor = new ScriptEditor();
	private ListController<EditorUtterance> mList;
	// The utterance on the other side; while it is null the link column shows empty cells.
	private EditorUtterance mCounterpart;
	private EditorUtterance mSelectedUtterance;
	// Built once by getNoErrorValidStatus and shared by every utterance that has text.
	private ValidStatus mNoErrorValidStatus;
	// Bound to the script editor pane's visibility by makeBindingGroup; it starts true, so the
	// pane shows.
	private boolean mSupportingScriptEditing = true;

	// Rows whose utterance has an error status get a light red background, others white; the row
	// is a model index, and one past the end of the list gets white instead of an index error.
	BackgroundColorProvider mUtteranceTableBackgroundColorProvider = row -> {
		List<EditorUtterance> l = getUtteranceList().getUtterances();
		return row < l.size() && getValidStatus(l.get(row)).getType() == ValidStatus.Type.ERROR ? new Color(255, 200, 200) : Color.white;
	};

	protected UtteranceEditor(EditorDocument inDocument) {
		super(inDocument);
	}

	/** A read-only column computed from the utterance of the row and the counterpart. */
	private abstract class CounterpartProperty extends PropertyHelper<EditorUtterance, Object> {
		@Override
		public Class<? extends Object> getWriteType(EditorUtterance source) {
			// Writes are refused; isWriteable already tells the binding these columns are
			// read-only.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setValue(EditorUtterance source, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isReadable(EditorUtterance source) {
			return true;
		}

		@Override
		public boolean isWriteable(EditorUtterance source) {
			return false;
		}
	}

	/**
	 * Builds the panel; subclasses call it once they are constructed.
	 */
	void init() {
		EditorModel model = getDocument().getModel();
		// A new row is a new utterance with empty text and the default speaker, registered with
		// the model's managed object context as it is created; empty text makes it an error row
		// until it is typed in.
		mList = new ListController<EditorUtterance>() {
			@Override
			public EditorUtterance newObject() {
				EditorUtterance u = new EditorUtterance("", model.getDefaultSpeaker());
				model.getManagedObjectContext().insertObject(u);
				return u;
			}
		};
		// The subclass ID becomes the table name, which the tests use to find the question and
		// answer tables.
		mTable.setName(getID());
		mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JTableBinding tableBinding = SwingBindings.createJTableBinding(AutoBinding.UpdateStrategy.READ, mList, BeanProperty.create("content"), mTable);
		BindingUtilities.JTableBindingHelper tb = new BindingUtilities.JTableBindingHelper(tableBinding);
		tb.bindTableColumn(BeanProperty.create("ID"), 40, 60, 100, "ID", null, String.class);
		tb.bindTableColumn(BeanProperty.create("text"), 100, 400, 4000, getHeaderText(), null, String.class);
		// The link and score columns must stay at indices 2 and 3, which setShowingLinks hides by
		// width.
		tb.bindTableColumn(new CounterpartProperty() {
			@Override
			public Object getValue(EditorUtterance source) {
				// Without a counterpart, or for a link value of 0, the cell is empty; a value of 3
				// shows "3".
				byte v = mCounterpart == null ? 0 : getLinkValue(source, mCounterpart);
				return v == 0 ? "" : String.valueOf(v);
			}
		}, 30, 40, 60, "link", new EditorCellRenderer(), String.class);
		tb.bindTableColumn(new CounterpartProperty() {
			@Override
			public Object getValue(EditorUtterance source) {
				// A NaN estimate becomes an estimation whose text is empty, so unscored pairs show
				// blank.
				return LinkValueEstimation.instance(getLinkValueEstimation(source, mCounterpart));
			}
		}, 50, 60, 80, "score", new ScoreCellRenderer(mUtteranceTableBackgroundColorProvider, 0), LinkValueEstimation.class)
				.setConverter(ScoreConverter.LINK_ESTIMATION_SCORE);
		// Subclass columns are appended after the score column, at index 4 onward.
		addClarityColumns(tb);
		// Content is set before the table binding is bound, so its first read finds the
		// utterances.
		mList.setContent(getUtteranceList().getUtterances());
		tb.bind();

		BindingUtilities.JTableSelectionBindingHelper th = new BindingUtilities.JTableSelectionBindingHelper(mList, mTable);
		JTextField text = new JTextField();
		JTextField id = new JTextField(8);
		// no selection and different values show empty fields
		th.addBindingConditionallySetEnabled(AutoBinding.UpdateStrategy.READ_WRITE, "text", text, BeanProperty.create("text_ON_ACTION_OR_FOCUS_LOST")).setSourceUnreadableValue("");
		th.addBindingConditionallySetEnabled(AutoBinding.UpdateStrategy.READ_WRITE, "ID", id, BeanProperty.create("text_ON_ACTION_OR_FOCUS_LOST")).setSourceUnreadableValue("");
		th.bindAndMakeDraggable(EditorUtterance.class);

		CategoryEditor categories = makeCategoryEditor();
		// Any addition or removal of categories rebuilds all panels from a copy of the model's
		// full list, not just from the changed elements.
		ListObserver.createObserver(BeanProperty.create("categories"), new ListObserver.AbstractIndexedValueChangeListener<EditorModel, EditorCategory>() {
			@Override
			public void elementsAdded(EditorModel inSource, Collection<EditorCategory> inNewValues) {
				categories.setCategories(new ArrayList<EditorCategory>(inSource.getCategories()));
			}

			@Override
			public void elementsRemoved(EditorModel inSource, Collection<EditorCategory> inOldValues) {
				categories.setCategories(new ArrayList<EditorCategory>(inSource.getCategories()));
			}
		}).bind(model);
		// The observer reports only later changes, so the panels for the current categories are
		// built here.
		categories.setCategories(new ArrayList<EditorCategory>(model.getCategories()));
		mList.addPropertyChangeListener(e -> {
			if ("selectedObjects".equals(e.getPropertyName())) {
				categories.setUtterances(mList.getSelectedObjects());
				EditorUtterance old = mSelectedUtterance;
				// The first selected object in the controller's order becomes the selected
				// utterance; an empty selection gives null.
				mSelectedUtterance = mList.getSelectedObjects().isEmpty() ? null : mList.getSelectedObjects().get(0);
				firePropertyChange(kPropertySelectedUtterance, old, mSelectedUtterance);
			}
		});
		// the status follows the list and the texts of its utterances
		ListObserver.createObserver(BeanProperty.create("utterances"), new ListObserver.AbstractIndexedValueChangeListener<EditorUtteranceList, EditorUtterance>() {
			@Override
			public void elementsAdded(EditorUtteranceList inSource, Collection<EditorUtterance> inNewValues) {
				updateStatus();
			}

			@Override
			public void elementsRemoved(EditorUtteranceList inSource, Collection<EditorUtterance> inOldValues) {
				updateStatus();
			}
		}).addValueObserver(BeanProperty.create("text"), (inSource, inProperty, inOldValue, inNewValue) -> updateStatus()).bind(getUtteranceList());
		// Estimates are computed at paint time, so a repaint is enough to show new ones.
		model.addPropertyChangeListener("linkValueEstimations", e -> mTable.repaint());

		JPanel header = new JPanel(new BorderLayout());
		JLabel title = new JLabel(getHeaderText());
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		header.add(title, BorderLayout.WEST);
		header.add(mStatus, BorderLayout.EAST);

		JPanel detail = new JPanel(new BorderLayout(4, 4));
		JPanel fields = new JPanel(new BorderLayout(4, 0));
		fields.add(id, BorderLayout.WEST);
		fields.add(text, BorderLayout.CENTER);
		detail.add(fields, BorderLayout.NORTH);
		detail.add(categories.getContentPane(), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		JButton add = new JButton("+");
		JButton remove = new JButton("-");
		BindingUtilities.setButtonWithAction(add, mList.makeInsertAction(mTable));
		BindingUtilities.setButtonWithAction(remove, mList.makeRemoveAction(mTable));
		buttons.add(add);
		buttons.add(remove);
		detail.add(buttons, BorderLayout.SOUTH);
		detail.add(mScriptEditor.getContentPane(), BorderLayout.EAST);

		mContentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		mContentPane.add(header, BorderLayout.NORTH);
		mContentPane.add(new JScrollPane(mTable), BorderLayout.CENTER);
		mContentPane.add(detail, BorderLayout.SOUTH);

		// Bound after the layout is built; the status is computed once for the initial list.
		makeBindingGroup().bind();
		updateStatus();
	}

	/**
	 * The bindings of the panel's own properties.
	 */
	protected BindingGroup makeBindingGroup() {
		BindingGroup bg = new BindingGroup();
		bg.addBinding(org.jdesktop.beansbinding.Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, this,
				BeanProperty.create("supportingScriptEditing"), mScriptEditor.getContentPane(), BeanProperty.create("visible")));
		return bg;
	}

	private void updateStatus() {
		ValidStatus status = computeValidStatus();
		mStatus.setText(status.getMessage());
		mStatus.setForeground(status.getType() == ValidStatus.Type.ERROR ? Color.red : Color.darkGray);
		// Repainting recolors rows whose validity changed.
		mTable.repaint();
	}

	public boolean isSupportingScriptEditing() {
		return mSupportingScriptEditing;
	}

	public void setSupportingScriptEditing(boolean inValue) {
		boolean old = mSupportingScriptEditing;
		mSupportingScriptEditing = inValue;
		// The property change drives the binding that shows or hides the script editor.
		firePropertyChange("supportingScriptEditing", old, inValue);
	}

	@Override
	public JComponent getContentPane() {
		return mContentPane;
	}

	public JTable getTable() {
		return mTable;
	}

	/** Selects the utterance in the table, if it is listed. */
	public void selectUtterance(EditorUtterance inUtterance) {
		// The model index is converted to a view index, so the right row is selected even when the
		// table is sorted; an utterance not in the list leaves the selection unchanged.
		int i = getUtteranceList().getUtterances().indexOf(inUtterance);
		if (i >= 0) {
			int row = mTable.convertRowIndexToView(i);
			mTable.getSelectionModel().setSelectionInterval(row, row);
			mTable.scrollRectToVisible(mTable.getCellRect(row, 0, true));
		}
	}

	public List<EditorUtterance> getSelectedUtterances() {
		return mList.getSelectedObjects();
	}

	/** The utterance on the other side that links and scores are shown for. */
	public void setCounterpart(EditorUtterance inUtterance) {
		mCounterpart = inUtterance;
		// Link and score cells are computed from mCounterpart at render time, so a repaint
		// refreshes them.
		mTable.repaint();
	}

	/** Shows or hides the link and score columns. */
	public void setShowingLinks(boolean inShowing) {
		// Columns 2 and 3 are the link and score columns; zero widths hide them without removing
		// them from the column model, and showing them allows 30 to 100 pixels, preferring 50.
		for (int c = 2; c < 4; c++) {
			javax.swing.table.TableColumn col = mTable.getColumnModel().getColumn(c);
			col.setMinWidth(inShowing ? 30 : 0);
			col.setMaxWidth(inShowing ? 100 : 0);
			col.setPreferredWidth(inShowing ? 50 : 0);
		}
	}

	protected abstract void addClarityColumns(BindingUtilities.JTableBindingHelper tb);

	abstract ValidStatus noErrorValidStatus();

	protected abstract String getHeaderText();

	protected abstract String getSelectionKey();

	protected abstract String getID();

	protected abstract CategoryEditor makeCategoryEditor();

	protected abstract EditorUtteranceList getUtteranceList();

	abstract ValidStatus computeValidStatus();

	protected abstract byte getLinkValue(EditorUtterance inMyUtterance, EditorUtterance inHisUtterance);

	protected abstract float getLinkValueEstimation(EditorUtterance inMyUtterance, EditorUtterance inHisUtterance);

	ValidStatus getNoErrorValidStatus() {
		// The subclass is asked only on first use; later calls return the same object.
		if (mNoErrorValidStatus == null) {
			mNoErrorValidStatus = noErrorValidStatus();
		}
		return mNoErrorValidStatus;
	}

	/**
	 * An utterance without text is an error.
	 */
	ValidStatus getValidStatus(EditorUtterance inUtterance) {
		// Null text, empty text or text made only of whitespace such as "  " is an error; any
		// other text gets the shared no-error status.
		return inUtterance.getText() == null || inUtterance.getText().trim().isEmpty()
				? new ValidStatus(ValidStatus.Type.ERROR, Application.sharedInstance().getResourceBundle().getString("status_empty"))
				: getNoErrorValidStatus();
	}

	/**
	 * An error when another utterance of the list has the same terms.
	 */
	ValidStatus getSameUtteranceTextStatus(EditorUtterance inUtterance) {
		// Membership in the list's shared-text group decides it; any utterance outside that group
		// gets the shared no-error status.
		return getUtteranceList().getUtterancesWithSharedTexts().getUtterances().contains(inUtterance)
				? new ValidStatus(ValidStatus.Type.ERROR, Application.sharedInstance().getResourceBundle().getString("status_shared_text"))
				: getNoErrorValidStatus();
	}

	/**
	 * The number of utterances of the list that are not valid.
	 */
	int getBadCount(EditorUtteranceList inList) {
		int count = 0;
		for (EditorUtterance u : inList.getUtterances()) {
			// Counts every status whose type is not VALID; getValidStatus looks only at empty
			// text, not at shared texts.
			if (getValidStatus(u).getType() != ValidStatus.Type.VALID) {
				count++;
			}
		}
		return count;
	}
}
