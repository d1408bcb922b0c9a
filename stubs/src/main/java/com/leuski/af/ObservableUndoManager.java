/*
 * Replaces the com.leuski.af library (the author's own, not served): an undo manager whose
 * registration can be switched off, which it also does while it undoes or redoes, and which
 * reports canUndo and canRedo as bean properties.
 */
package com.leuski.af;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class ObservableUndoManager extends UndoManager {
	private final PropertyChangeSupport mSupport = new PropertyChangeSupport(this);
	private boolean mUndoRegistrationEnabled = true;

	public boolean isUndoRegistrationEnabled() {
		return mUndoRegistrationEnabled;
	}

	public void setUndoRegistrationEnabled(boolean inEnabled) {
		mUndoRegistrationEnabled = inEnabled;
	}

	@Override
	public synchronized boolean addEdit(UndoableEdit anEdit) {
		if (!mUndoRegistrationEnabled) {
			return false;
		}
		boolean added = super.addEdit(anEdit);
		fireStateChange();
		return added;
	}

	@Override
	public synchronized void undo() throws CannotUndoException {
		boolean enabled = mUndoRegistrationEnabled;
		mUndoRegistrationEnabled = false;
		try {
			super.undo();
		} finally {
			mUndoRegistrationEnabled = enabled;
		}
		fireStateChange();
	}

	@Override
	public synchronized void redo() throws CannotRedoException {
		boolean enabled = mUndoRegistrationEnabled;
		mUndoRegistrationEnabled = false;
		try {
			super.redo();
		} finally {
			mUndoRegistrationEnabled = enabled;
		}
		fireStateChange();
	}

	@Override
	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		fireStateChange();
	}

	private void fireStateChange() {
		mSupport.firePropertyChange("canUndo", null, canUndo());
		mSupport.firePropertyChange("canRedo", null, canRedo());
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		mSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		mSupport.removePropertyChangeListener(l);
	}
}
