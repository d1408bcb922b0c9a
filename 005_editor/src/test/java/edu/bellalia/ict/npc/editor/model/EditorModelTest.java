/*
 * Checks which questions the classifier configuration trains on. Questions marked as test
 * questions are left out of the query list, together with their links, until the model is set to
 * train on test questions as well.
 */
package edu.bellalia.ict.npc.editor.model;

import static org.junit.Assert.*;

import com.leuski.lucene.evaluation.CrosslingualData;

import edu.bellalia.ict.npc.editor.io.SampleModel;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EditorModelTest {

    /** The test set is held out of the training data, links following their questions, unless the model trains on it. */
    @Test
    public void testQuestionsReachTheTrainingDataOnlyWhenIncluded() throws Exception {
        EditorModel model = SampleModel.read(SampleModel.bytes(SampleModel.plist()));
        List<EditorUtterance> questions = model.getQuestions().getUtterances();
        model.getTestQuestions().addAll(List.of(questions.get(0), questions.get(2)));
        CrosslingualData<EditorUtterance, EditorUtterance, ?> data = model.makeClassifierConfig().getData();
        // With questions 0 and 2 held out, four questions remain in their order; question 3 still
        // maps to answer 1 and question 5 to answer 2.
        assertEquals(List.of(questions.get(1), questions.get(3), questions.get(4), questions.get(5)), data.getQueryObjects());
        assertEquals(Set.of(1), data.getQueryDocumentMap().get(questions.get(3)));
        assertEquals(Set.of(2), data.getQueryDocumentMap().get(questions.get(5)));

        model.setTrainingOnTestQuestions(true);
        assertEquals(questions, model.makeClassifierConfig().getData().getQueryObjects());
    }
}
