package edu.bellalia.ict.npc.editor.dialog;

import com.leuski.util.ServiceFactory;

/**
 * Looks up the dialog manager providers (META-INF/services); the scriptable one is listed first.
 */
public class DialogManagerFactory extends ServiceFactory<DialogManagerProvider> {
    private static DialogManagerFactory sFactory;

    /**
     * One shared factory, made on first use. The lock keeps two threads from making two factories.
     */
    public static synchronized DialogManagerFactory defaultFactory() {
        if (sFactory == null) {
            sFactory = new DialogManagerFactory();
        }
        return sFactory;
    }

    public DialogManagerFactory() {
        super(DialogManagerProvider.class);
    }

    /**
     * The provider of that class of dialog manager, or null.
     */
    public DialogManagerProvider providerForDialogManagerClass(Class<?> inClass) {
        for (DialogManagerProvider p : getProviders()) {
            // Exact class match: a provider of a superclass does not match a subclass.
            if (p.getDialogManagerClass() == inClass) {
                return p;
            }
        }
        return null;
    }
}
