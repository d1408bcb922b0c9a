package edu.bellalia.ict.npc.editor.dialog;

import edu.bellalia.ict.npc.editor.model.EditorModel;

/**
 * Makes dialog managers of one class.
 */
public class DialogManagerProvider {
    private final Class<? extends DialogSessionManager> mDialogManagerClass;

    public DialogManagerProvider(Class<? extends DialogSessionManager> inDialogManagerClass) {
        mDialogManagerClass = inDialogManagerClass;
    }

    public Class<? extends DialogSessionManager> getDialogManagerClass() {
        return mDialogManagerClass;
    }

    /**
     * The class name in words: "ScriptableDialogManager" gives "Scriptable Dialog Manager".
     */
    public String getDescription() {
        // A capital is split off only after a lowercase letter, so "XMLReader" stays whole.
        return mDialogManagerClass.getSimpleName().replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    /**
     * A new manager of the class, installed as the model's dialog manager.
     */
    public DialogSessionManager createDialogManager(EditorModel inModel) throws Exception {
        // The class needs a public no-argument constructor, or getConstructor throws
        // NoSuchMethodException.
        DialogSessionManager dm = mDialogManagerClass.getConstructor().newInstance();
        dm.setModel(inModel);
        // The manager is given its model and inserted into the context before the model installs
        // it.
        inModel.getManagedObjectContext().insertObject(dm);
        inModel.setDialogManager(dm);
        return dm;
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
