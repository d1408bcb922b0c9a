/*
 * Replaces the com.leuski.af.bb library (the author's own, not served): BeansBinding helpers for
 * table columns, widgets bound to a table's selection, combo boxes, buttons and converters.
 */
package com.leuski.af.bb;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.Property;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.JTableBinding;
import org.jdesktop.swingbinding.SwingBindings;

import com.leuski.af.ListController;

public class BindingUtilities {

	/** A converter that only converts forward. */
	public static abstract class ReadOnlyConverter<S, T> extends Converter<S, T> {
		@Override
		public S convertReverse(T value) {
			throw new UnsupportedOperationException("read only");
		}
	}

	public static final Converter<Object, Boolean> kIsNotNull = new ReadOnlyConverter<Object, Boolean>() {
		@Override
		public Boolean convertForward(Object value) {
			return value != null;
		}
	};

	public static final Converter<URI, String> kFileURI2String = new Converter<URI, String>() {
		@Override
		public String convertForward(URI value) {
			return "file".equals(value.getScheme()) ? new File(value).getPath() : value.toString();
		}

		@Override
		public URI convertReverse(String value) {
			return value.trim().isEmpty() ? null : new File(value.trim()).toURI();
		}
	};

	public static final Converter<Boolean, Boolean> kBooleanNot = new Converter<Boolean, Boolean>() {
		@Override
		public Boolean convertForward(Boolean value) {
			return !value;
		}

		@Override
		public Boolean convertReverse(Boolean value) {
			return !value;
		}
	};

	/** The property inOuter.inInner. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Property compoundProperty(String inOuter, String inInner) {
		return BeanProperty.create(BeanProperty.create(inOuter), inInner);
	}

	/** Gives the button the action, keeping the button's own text and icon. */
	public static void setButtonWithAction(AbstractButton inButton, Action inAction) {
		String text = inButton.getText();
		Icon icon = inButton.getIcon();
		inButton.setAction(inAction);
		inButton.setText(text);
		inButton.setIcon(icon);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static JComboBoxBinding createJComboBoxBinding(AutoBinding.UpdateStrategy inStrategy, List inItems, JComboBox inComboBox) {
		return SwingBindings.createJComboBoxBinding(inStrategy, inItems, inComboBox);
	}

	/** Adds columns to a table binding; their widths and renderers are set once it is bound. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static class JTableBindingHelper {
		private final JTableBinding mBinding;
		private final List<Object[]> mColumns = new ArrayList<Object[]>();

		public JTableBindingHelper(JTableBinding inBinding) {
			mBinding = inBinding;
			mBinding.setEditable(false);
		}

		public JTableBinding.ColumnBinding bindTableColumn(Property inProperty, int inMinWidth, int inPreferredWidth, int inMaxWidth,
				String inColumnName, TableCellRenderer inRenderer, Class inColumnClass) {
			JTableBinding.ColumnBinding cb = mBinding.addColumnBinding(inProperty);
			cb.setColumnName(inColumnName == null ? "" : inColumnName);
			cb.setColumnClass(inColumnClass);
			cb.setEditable(false);
			mColumns.add(new Object[] {inMinWidth, inPreferredWidth, inMaxWidth, inRenderer});
			return cb;
		}

		public void bind() {
			mBinding.bind();
			JTable table = (JTable) mBinding.getTargetObject();
			for (int i = 0; i < mColumns.size() && i < table.getColumnModel().getColumnCount(); i++) {
				TableColumn c = table.getColumnModel().getColumn(i);
				Object[] spec = mColumns.get(i);
				c.setMinWidth((Integer) spec[0]);
				c.setMaxWidth((Integer) spec[2]);
				c.setPreferredWidth((Integer) spec[1]);
				if (spec[3] != null) {
					c.setCellRenderer((TableCellRenderer) spec[3]);
				}
			}
		}
	}

	/** Binds widgets to a property of the objects selected in a table of a ListController. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static class JTableSelectionBindingHelper {
		private final ListController mController;
		private final JTable mTable;
		private final BindingGroup mGroup = new BindingGroup();

		public JTableSelectionBindingHelper(ListController inController, JTable inTable) {
			mController = inController;
			mTable = inTable;
			inController.setTable(inTable);
		}

		public JComponentBinding addBinding(AutoBinding.UpdateStrategy inStrategy, String inSourceProperty, Object inTarget, Property inTargetProperty) {
			JComponentBinding b = new JComponentBinding(inStrategy, mController, new JComponentBinding.SelectionProperty(inSourceProperty, null),
					inTarget, inTargetProperty);
			mGroup.addBinding(b);
			return b;
		}

		public JComponentBinding addBindingConditionallySetEnabled(AutoBinding.UpdateStrategy inStrategy, String inSourceProperty,
				JComponent inTarget, Property inTargetProperty) {
			return addBindingConditionallySetEnabled(inStrategy, inSourceProperty, inTarget, inTargetProperty, null);
		}

		/** The widget is enabled only while the selection is editable and its inEnablingProperty is true. */
		public JComponentBinding addBindingConditionallySetEnabled(AutoBinding.UpdateStrategy inStrategy, String inSourceProperty,
				JComponent inTarget, Property inTargetProperty, String inEnablingProperty) {
			JComponentBinding b = new JComponentBinding(inStrategy, mController,
					new JComponentBinding.SelectionProperty(inSourceProperty, inEnablingProperty), inTarget, inTargetProperty);
			b.setConditionallySetsEnabled(true);
			mGroup.addBinding(b);
			return b;
		}

		public void bindAndMakeDraggable() {
			bindAndMakeDraggable(Object.class);
		}

		/** Binds, and lets rows be dragged to another place in the list. */
		public void bindAndMakeDraggable(Class inElementClass) {
			mGroup.bind();
			mTable.setDragEnabled(true);
			mTable.setDropMode(DropMode.INSERT_ROWS);
			mTable.setTransferHandler(new TransferHandler() {
				private int[] mRows = new int[0];

				@Override
				public int getSourceActions(JComponent c) {
					return MOVE;
				}

				@Override
				protected Transferable createTransferable(JComponent c) {
					mRows = mTable.getSelectedRows();
					return new StringSelection(inElementClass.getName());
				}

				@Override
				public boolean canImport(TransferSupport support) {
					return support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor) && mRows.length > 0;
				}

				@Override
				public boolean importData(TransferSupport support) {
					List content = mController.getContent();
					if (!canImport(support) || content == null) {
						return false;
					}
					int at = ((JTable.DropLocation) support.getDropLocation()).getRow();
					List moved = new ArrayList();
					for (int r : mRows) {
						Object o = content.get(mTable.convertRowIndexToModel(r));
						if (inElementClass.isInstance(o)) {
							moved.add(o);
						}
					}
					for (Object o : moved) {
						if (content.indexOf(o) < at) {
							at--;
						}
						content.remove(o);
					}
					content.addAll(Math.min(at, content.size()), moved);
					mRows = new int[0];
					return true;
				}
			});
		}
	}
}
