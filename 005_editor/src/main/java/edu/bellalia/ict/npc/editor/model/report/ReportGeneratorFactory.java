/*
 * Keeps one lazily made, shared service lookup for report generator providers. defaultFactory is
 * synchronized, so threads calling it at the same moment still get one instance; the public
 * constructor makes separate, unshared lookups.
 */
package edu.bellalia.ict.npc.editor.model.report;

import com.leuski.util.ServiceFactory;

/**
 * Looks up the report generator providers (META-INF/services).
 */
public class ReportGeneratorFactory extends ServiceFactory<ReportGeneratorProvider> {
    private static ReportGeneratorFactory sFactory;

    public static synchronized ReportGeneratorFactory defaultFactory() {
        if (sFactory == null) {
            sFactory = new ReportGeneratorFactory();
        }
        return sFactory;
    }

    public ReportGeneratorFactory() {
        super(ReportGeneratorProvider.class);
    }
}
