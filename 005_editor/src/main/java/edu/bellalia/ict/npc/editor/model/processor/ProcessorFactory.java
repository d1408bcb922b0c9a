/*
 * Supplies one shared ProcessorFactory, created on first request, that finds text processor
 * providers through ServiceFactory. It treats the plain text processor, named by its class name,
 * as the default.
 */
package edu.bellalia.ict.npc.editor.model.processor;

import com.leuski.util.ServiceFactory;

/**
 * Looks up the text processors (META-INF/services); the text processor is the default.
 */
public class ProcessorFactory extends ServiceFactory<ProcessorProvider> {
    public static final String DEFAULT_PROVIDER_ID =
            "edu.bellalia.ict.npc.editor.model.processor.text.TextProcessorProvider";

    private static ProcessorFactory sFactory;

    public static synchronized ProcessorFactory defaultFactory() {
        if (sFactory == null) {
            sFactory = new ProcessorFactory();
        }
        return sFactory;
    }

    public ProcessorFactory() {
        super(ProcessorProvider.class);
    }

    @Override
    public ProcessorProvider getDefaultProvider() {
        // Looked up on every call by identifier, which ProcessorProvider.getIdentifier defines as
        // the provider's class name.
        return providerForIdentifier(DEFAULT_PROVIDER_ID);
    }
}
