/*
 * Replaces the com.leuski.af library (the author's own, not served): a controller of a list and
 * of the rows selected in a table that shows it, with insert and remove actions.
 */
package com.leuski.af;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;

public class ListController<T> {
	private final PropertyChangeSupport mSupport = new PropertyChangeSupport(this);
	private List<T> mContent;
	private List<T> mSelectedObjects = Collections.emptyList();
	private boolean mAllowingInsertion = true;
	private boolean mAllowingRemoval = true;
	private JTable mTable;

	/** Makes the object the insert action adds; an InstantiationException cancels the insert. */
	public T newObject() throws InstantiationException {
		throw new InstantiationException("no new objects");
	}

	public List<T> getContent() {
		return mContent;
	}

	public void setContent(List<T> inContent) {
		List<T> old = mContent;
		if (old != null && inContent != null && old != inContent) {
			// A JTableBinding bound to the content keeps following the changes of the first list
			// it saw unless the content passes through null.
			mContent = null;
			mSupport.firePropertyChange("content", old, null);
			old = null;
		}
		mContent = inContent;
		mSupport.firePropertyChange("content", old, inContent);
		setSelectedObjects(Collections.<T> emptyList());
	}

	public List<T> getSelectedObjects() {
		return mSelectedObjects;
	}

	public void setSelectedObjects(List<T> inSelection) {
		List<T> old = mSelectedObjects;
		mSelectedObjects = Collections.unmodifiableList(new ArrayList<T>(inSelection));
		mSupport.firePropertyChange("selectedObjects", old, mSelectedObjects);
	}

	/** Follows the selection of the table, whose rows are the content in order. */
	public void setTable(JTable inTable) {
		mTable = inTable;
		inTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				List<T> sel = new ArrayList<T>();
				for (int row : inTable.getSelectedRows()) {
					int i = inTable.convertRowIndexToModel(row);
					if (mContent != null && i < mContent.size()) {
						sel.add(mContent.get(i));
					}
				}
				setSelectedObjects(sel);
			}
		});
	}

	public boolean isAllowingInsertion() {
		return mAllowingInsertion;
	}

	public void setAllowingInsertion(boolean inValue) {
		boolean old = mAllowingInsertion;
		mAllowingInsertion = inValue;
		mSupport.firePropertyChange("allowingInsertion", old, inValue);
	}

	public boolean isAllowingRemoval() {
		return mAllowingRemoval;
	}

	public void setAllowingRemoval(boolean inValue) {
		boolean old = mAllowingRemoval;
		mAllowingRemoval = inValue;
		mSupport.firePropertyChange("allowingRemoval", old, inValue);
	}

	private void select(int index) {
		if (mTable != null && index >= 0 && index < mTable.getRowCount()) {
			int row = mTable.convertRowIndexToView(index);
			mTable.getSelectionModel().setSelectionInterval(row, row);
		}
	}

	public Action makeInsertAction(JTable inTable) {
		if (mTable != inTable) {
			setTable(inTable);
		}
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mContent == null || !mAllowingInsertion) {
					return;
				}
				try {
					T o = newObject();
					mContent.add(o);
					select(mContent.indexOf(o));
				} catch (InstantiationException ex) {
					// cancelled
				}
			}
		};
		PropertyChangeListener l = e -> a.setEnabled(mContent != null && mAllowingInsertion);
		mSupport.addPropertyChangeListener(l);
		l.propertyChange(null);
		return a;
	}

	public Action makeRemoveAction(JTable inTable) {
		if (mTable != inTable) {
			setTable(inTable);
		}
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mContent != null && mAllowingRemoval) {
					mContent.removeAll(new ArrayList<T>(mSelectedObjects));
				}
			}
		};
		PropertyChangeListener l = e -> a.setEnabled(mContent != null && mAllowingRemoval && !mSelectedObjects.isEmpty());
		mSupport.addPropertyChangeListener(l);
		l.propertyChange(null);
		return a;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		mSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		mSupport.removePropertyChangeListener(l);
	}
}
