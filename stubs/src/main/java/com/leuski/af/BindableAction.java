/*
 * Replaces the com.leuski.af library (the author's own, not served): an action that runs the
 * action registered under its key in the ActionMap of the focused component or of one of its
 * parents, up to the root pane of the active window.
 */
package com.leuski.af;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

public class BindableAction extends AbstractAction {
	private final String mActionKey;

	public BindableAction(String inActionKey) {
		mActionKey = inActionKey;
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
