/*
 * Passes ScriptableDialogManager.class to the DialogManagerProvider constructor; all other
 * behaviour comes from that base class.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

import edu.bellalia.ict.npc.editor.dialog.DialogManagerProvider;

public class ScriptableDialogManagerProvider extends DialogManagerProvider {
    public ScriptableDialogManagerProvider() {
        super(ScriptableDialogManager.class);
    }
}
