/*
 * Supplies classifier providers through a lazily created shared factory, with a default provider
 * looked up by a fixed identifier.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.af.Application;
import com.leuski.util.ServiceFactory;

public class ClassifierFactory
extends ServiceFactory<ClassifierProvider> {

    public static final String DEFAULT_PROVIDER_ID =
            "edu.bellalia.ict.npc.editor.model.classifier.cl.Provider";

    private static ClassifierFactory sFactory = null;

    public static ClassifierFactory defaultFactory() {
        if (sFactory == null) {
            sFactory = new ClassifierFactory();
        }
        return sFactory;
    }

    public ClassifierFactory() {
        super(ClassifierProvider.class);
    }

    /**
     * Always looks up through the shared factory, not this instance. Any failure shows an error
     * and exits with status 1; System.exit normally does not return, so the null is not reached in
     * normal runs.
     */
    @Override
    public ClassifierProvider getDefaultProvider() {
        try {
            return defaultFactory().providerForIdentifier(DEFAULT_PROVIDER_ID);
        } catch(Throwable e) {
            Application.sharedInstance().presentError(new Exception(
                    "Failed to instantiate the default classifier. Cannot continue.", e));
            System.exit(1);
            return null;
        }
    }

}
