package edu.bellalia.ict.npc.editor.model.classifier;

import static org.junit.Assert.*;

import edu.bellalia.ict.npc.editor.io.SampleModel;
import edu.bellalia.ict.npc.editor.model.EditorCategory;
import edu.bellalia.ict.npc.editor.model.EditorModel;
import edu.bellalia.ict.npc.editor.model.EditorToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DefaultTrainerTest {

    @Test
    @SuppressWarnings("unchecked")
    public void trainingChangesTheFeatures() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        ClassifierConfig config = model.makeClassifierConfig();
        RMEditorClassifier classifier = (RMEditorClassifier) config.getClassifierProvider().newInstance(config);
        assertEquals(6, classifier.getQuestionCount());
        assertEquals(3, classifier.getAnswerCount());
        assertEquals(6, classifier.getLinkCount());
        classifier.setFeatures(new double[] {0.05, 0.05, 0.3});
        List<Object> progress = new ArrayList<Object>();
        EditorClassifierTrainer<RMEditorClassifier> trainer = config.getClassifierProvider().newTrainer(config);
        trainer.setDelegate((t, c, best) -> progress.add(best.getScore()));
        trainer.train(classifier);
        double[] features = classifier.getFeatures();
        // the threshold is not tuned, so it ends at 0; better weights are reported as they are found
        assertEquals(0.0, features[2], 0);
        assertEquals(3, features.length);
        assertEquals(progress.isEmpty(), features[0] == 0.05 && features[1] == 0.05);
    }

    @Test
    public void tokensWithoutCategorySortAfterTheOthers() {
        EditorToken loose = new EditorToken();
        EditorToken inCategory = EditorToken.insertTokenIntoObjectContextAndToCategory(null, new EditorCategory("c", "C"), "t", "T");
        assertTrue(loose.compareTo(inCategory) > 0);
        assertTrue(inCategory.compareTo(loose) < 0);
    }
}
