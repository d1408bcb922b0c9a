/*
 * Trains the classifier of the sample model, enlarged with the extra visitor questions, from fixed
 * starting features. The test checks that the trainer reports improvements to its delegate and
 * changes the first feature.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import static org.junit.Assert.*;

import edu.bellalia.ict.npc.editor.io.SampleModel;
import edu.bellalia.ict.npc.editor.model.EditorModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DefaultTrainerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void trainingChangesTheFeatures() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        SampleModel.addMoreQuestions(model);
        ClassifierConfig config = model.makeClassifierConfig();
        RMEditorClassifier classifier = (RMEditorClassifier) config.getClassifierProvider().newInstance(config);
        // These are the starting weights; the first one is compared afterwards to show that
        // training moved it.
        classifier.setFeatures(new double[] {0.05, 0.05, 0.3});
        List<Object> progress = new ArrayList<Object>();
        EditorClassifierTrainer<RMEditorClassifier> trainer = config.getClassifierProvider().newTrainer(config);
        // The delegate records the score of each best result reported.
        trainer.setDelegate((t, c, best) -> progress.add(best.getScore()));
        trainer.train(classifier);
        double[] features = classifier.getFeatures();
        // better weights are reported as they are found; the threshold is not tuned and ends at 0
        assertFalse(progress.isEmpty());
        assertNotEquals(0.05, features[0], 1e-6);
        assertEquals(0.0, features[2], 0);
    }
}
