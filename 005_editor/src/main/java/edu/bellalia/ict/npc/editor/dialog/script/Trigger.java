/*
 * Declares a boolean event handler and a four-value Result enum that packs two flags, handled and
 * remove, into one value.
 */
package edu.bellalia.ict.npc.editor.dialog.script;

public interface Trigger {
    public enum Result {
        NONE, REMOVE, HANDLED, REMOVE_HANDLED;

        public boolean handled() {
            return this == HANDLED || this == REMOVE_HANDLED;
        }

        public boolean remove() {
            return this == REMOVE || this == REMOVE_HANDLED;
        }
    }

    boolean handle(Event inEvent);
}
