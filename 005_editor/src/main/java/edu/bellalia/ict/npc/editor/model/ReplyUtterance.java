/*
 * Pairs an editor utterance with the role it plays in a reply. Both are fixed at construction, and
 * ANSWER is the only role the enum defines.
 */
package edu.bellalia.ict.npc.editor.model;

/**
 * An utterance chosen as a reply, with its role.
 */
public class ReplyUtterance {

    public enum Role {
        ANSWER
    }

    private final Role mRole;
    private final EditorUtterance mUtterance;

    public ReplyUtterance(Role inRole, EditorUtterance inUtterance) {
        mRole = inRole;
        mUtterance = inUtterance;
    }

    public Role getRole() {
        return mRole;
    }

    public EditorUtterance getUtterance() {
        return mUtterance;
    }
}
