package edu.bellalia.ict.npc.editor;

import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorUtterance;
import edu.bellalia.ict.npc.editor.view.EditorCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * The base of the utterance tables: the document, the row colours, the score renderer and the
 * category editor of the selected utterances.
 */
public abstract class UtteranceViewer extends EditorPanel {

	/**
	 * The background colour of a table row.
	 */
	public interface BackgroundColorProvider {
		/**
		 * The row is a model index. ScoreCellRenderer converts the view row before asking.
		 */
		Color getBackground(int inRow);
	}

	/**
	 * Shows scores with one decimal, on the row's background; an empty value shows nothing.
	 */
	public static class ScoreCellRenderer extends EditorCellRenderer {
		private final BackgroundColorProvider mColors;
		private final int mMode;

		public ScoreCellRenderer(BackgroundColorProvider inColors, int inMode) {
			mColors = inColors;
			mMode = inMode;
			setHorizontalAlignment(RIGHT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// A number other than NaN shows with one decimal, so 2.46 shows "2.5". NaN shows
			// empty, and any other value, such as a LinkValueEstimation, passes through to show
			// its toString.
			Object shown = value instanceof Number && !Float.isNaN(((Number) value).floatValue()) ? String.format("%.1f", ((Number) value).floatValue())
					: value instanceof Number ? "" : value;
			super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
			// Selected rows keep the table's selection colours.
			if (!isSelected) {
				// The view row is converted first, since the provider indexes the model and
				// sorting would otherwise colour the wrong rows.
				Color c = mColors.getBackground(table.convertRowIndexToModel(row));
				// In foreground mode the row colour tints the text: white rows keep the table's
				// text colour, and others use the colour darkened twice. In any other mode the
				// colour fills the background.
				if (mMode == kForeground) {
					setBackground(table.getBackground());
					setForeground(Color.white.equals(c) ? table.getForeground() : c.darker().darker());
				} else {
					setBackground(c);
				}
			}
			return this;
		}
	}

	/**
	 * Edits the category tokens of the selected utterances.
	 */
	public static abstract class CategoryEditor {
		/**
		 * One column with as many rows as there are category panels, 2 pixels apart.
		 */
		private final JPanel mContentPane = new JPanel(new GridLayout(0, 1, 0, 2));

		public JPanel getContentPane() {
			return mContentPane;
		}

		abstract void setCategories(List<EditorCategory> inCategories);

		abstract void setUtterances(List<EditorUtterance> inUtterances);
	}

	private final EditorDocument mDocument;

	protected UtteranceViewer(EditorDocument inDocument) {
		mDocument = inDocument;
	}

	public EditorDocument getDocument() {
		return mDocument;
	}
}
