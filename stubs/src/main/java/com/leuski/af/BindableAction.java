/*
 * Replaces the com.leuski.af library (the author's own, not served): an action that runs the
 * action registered under its key in the ActionMap of the focused component or of one of its
 * parents, up to the root pane of the active window. It is enabled while that action is.
 */
package com.leuski.af;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

public class BindableAction extends AbstractAction {
	private final String mActionKey;
	private final PropertyChangeListener mTargetListener = e -> retarget();
	private Action mTarget;

	public BindableAction(String inActionKey) {
		mActionKey = inActionKey;
		setEnabled(false);
		// the target changes with the focus and the windows
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> retarget(), AWTEvent.FOCUS_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
	}

	/** Follows the action this one stands for, and its enabled state. */
	private void retarget() {
		Action target = findTarget();
		if (target != mTarget) {
			if (mTarget != null) {
				mTarget.removePropertyChangeListener(mTargetListener);
			}
			mTarget = target;
			if (target != null) {
				target.addPropertyChangeListener(mTargetListener);
			}
		}
		setEnabled(target != null && target.isEnabled());
	}

	public String getActionKey() {
		return mActionKey;
	}

	/** The action this one stands for, or null. */
	public Action findTarget() {
		KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		for (Component c = fm.getFocusOwner(); c != null; c = c.getParent()) {
			if (c instanceof JComponent && ((JComponent) c).getActionMap().get(mActionKey) != null) {
				return ((JComponent) c).getActionMap().get(mActionKey);
			}
		}
		Window w = fm.getActiveWindow();
		if (w == null) {
			for (Window f : JFrame.getWindows()) {
				if (f.isVisible()) {
					w = f;
				}
			}
		}
		return w instanceof RootPaneContainer ? ((RootPaneContainer) w).getRootPane().getActionMap().get(mActionKey) : null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Action target = findTarget();
		if (target != null && target.isEnabled()) {
			target.actionPerformed(new ActionEvent(e.getSource(), e.getID(), mActionKey, e.getWhen(), e.getModifiers()));
		}
	}
}
