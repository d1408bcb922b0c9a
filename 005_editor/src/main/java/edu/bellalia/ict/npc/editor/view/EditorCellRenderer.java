package edu.bellalia.ict.npc.editor.view;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The editor's table renderer: icons are drawn as icons, other values as text.
 */
public class EditorCellRenderer extends DefaultTableCellRenderer {
    /** Colours the text, rather than the background, of a cell. */
    public static final int kForeground = 1;

    /**
     * One renderer draws many cells, so each branch clears what the other one set.
     */
    @Override
    protected void setValue(Object value) {
        if (value instanceof Icon) {
            setIcon((Icon) value);
            // An icon cell shows no text, not even that of the cell drawn before it.
            setText("");
        } else {
            // Drops the icon of an earlier cell before drawing text.
            setIcon(null);
            super.setValue(value);
        }
    }
}
