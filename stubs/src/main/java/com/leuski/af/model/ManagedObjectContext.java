/*
 * Replaces the com.leuski.af.model library (the author's own, not served): keeps the managed
 * objects inserted in it, notes their changes, and registers undoable edits for them with its undo
 * manager. processPendingChanges commits what changed, so hasChanges is false afterwards.
 */
package com.leuski.af.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;

import com.leuski.af.ObservableUndoManager;

public class ManagedObjectContext {
	private final List<ManagedObject> mObjects = new ArrayList<ManagedObject>();
	private ObservableUndoManager mUndoManager;
	private boolean mChanged;

	public void insertObject(ManagedObject inObject) {
		mObjects.add(inObject);
		inObject.setManagedObjectContext(this);
		mChanged = true;
	}

	public ObservableUndoManager getUndoManager() {
		return mUndoManager;
	}

	public void setUndoManager(ObservableUndoManager inUndoManager) {
		mUndoManager = inUndoManager;
	}

	public boolean hasChanges() {
		return mChanged;
	}

	public void processPendingChanges() {
		mChanged = false;
	}

	/** Notes a change and registers an edit that undoes and redoes it with the two actions. */
	void noteChange(String inName, Runnable inUndo, Runnable inRedo) {
		mChanged = true;
		if (mUndoManager != null) {
			mUndoManager.addEdit(new AbstractUndoableEdit() {
				@Override
				public void undo() {
					super.undo();
					inUndo.run();
				}

				@Override
				public void redo() {
					super.redo();
					inRedo.run();
				}

				@Override
				public String getPresentationName() {
					return inName;
				}
			});
		}
	}
}
