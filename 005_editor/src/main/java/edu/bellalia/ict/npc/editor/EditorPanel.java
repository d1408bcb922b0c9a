package edu.bellalia.ict.npc.editor;

import com.leuski.af.Application;
import com.leuski.util.model.PropertyChangeBroadcasterAdapter;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * The controller of a panel of the editor window: its content pane, a close notification, bean
 * properties, and split pane dividers kept in the preferences under the split pane's name.
 */
public abstract class EditorPanel extends PropertyChangeBroadcasterAdapter {
    public abstract JComponent getContentPane();

    /**
     * Called when the window that shows the panel has closed.
     */
    public void windowDidClose() {
    }

    protected void loadSplitPaneDividerLocation(JSplitPane inSplitPane, Application.Preferences inPreferences) {
        // An unnamed split pane has no key, so it is never restored.
        String location = inSplitPane.getName() == null ? null : inPreferences.get(inSplitPane.getName());
        if (location != null) {
            // The stored value must be a whole number; any other text throws
            // NumberFormatException.
            inSplitPane.setDividerLocation(Integer.parseInt(location));
        }
    }

    /**
     * Stores the divider of every named split pane inside the component.
     */
    protected void saveSplitPaneDividerLocation(JComponent inComponent, Application.Preferences inPreferences) {
        if (inComponent instanceof JSplitPane && inComponent.getName() != null) {
            inPreferences.put(inComponent.getName(), String.valueOf(((JSplitPane) inComponent).getDividerLocation()));
        }
        // Recurses into every child, so nested split panes are saved too. Each is keyed by its own
        // name, so two panes with one name overwrite each other.
        for (Component c : ((Container) inComponent).getComponents()) {
            if (c instanceof JComponent) {
                saveSplitPaneDividerLocation((JComponent) c, inPreferences);
            }
        }
    }
}
