/*
 * Declares in-place training of a classifier, with an optional delegate notified with a best point
 * and the classifier being trained.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.util.ScoredValue;

import java.io.IOException;

public interface EditorClassifierTrainer<C> {

  interface Delegate {
      void trainerDidProgress(
              EditorClassifierTrainer inTrainer, 
              EditorClassifier inNewClassifier, ScoredValue inBestPoint);
  }

  void setDelegate(Delegate inDelegate);
  Delegate getDelegate();

  void train(C classifier) throws IOException;

}
