package edu.bellalia.ict.npc.editor.model.report;

import com.leuski.util.ServiceFactory;

/**
 * Supplies the report generator of classifier training.
 */
public class ReportGeneratorProvider extends ServiceFactory.AbstractSingleServiceProvider<ReportGeneratorProvider.ReportGenerator> {

    /**
     * Writes reports of classifier training and evaluation.
     */
    public interface ReportGenerator {
    }

    /**
     * Each call hands out a new generator; the interface has no methods, so the generator does
     * nothing.
     */
    @Override
    public ReportGenerator newInstance() {
        return new ReportGenerator() {
        };
    }
}
