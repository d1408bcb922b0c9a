/*
 * Meets the classifier contract with fixed neutral answers: zero clarity and counts, no score ever
 * acceptable, empty search and question lists, and null for the reader, base search and knowledge
 * model. The three feature read and write methods do nothing.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.index.XIndexReader;
import com.leuski.lucene.retrieval.AbstractSearcher;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.List;

public class AbstractEditorClassifier
extends AbstractSearcher<Integer>
implements EditorClassifier {

  public void readFeatures(DataInput inp) throws IOException {
  }

  public void writeFeatures(DataOutput out) throws IOException {
  }

  public void writeFeatureDomains(ObjectOutput out) throws IOException {
  }

  @Override
  public double computeDocumentClarity(Query inQuery) throws IOException {
    return 0.0;
  }

  @Override
  public double computeQueryClarity(Query inQuery) throws IOException {
    return 0.0;
  }

  @Override
  public XIndexReader getDocumentIndexReader() {
    return null;
  }

  /**
   * Returns null rather than an empty list, unlike search below, so callers reaching this
   * implementation must check for null.
   */
  @Override
  public List<ScoredObject<Integer>> baseSearch(Query inQuery) throws IOException {
    return null;
  }

  @Override
  public int getQuestionCount() {
    return 0;
  }

  @Override
  public int getAnswerCount() {
    return 0;
  }

  @Override
  public int getLinkCount() {
    return 0;
  }

  /**
   * Rejects every score, positive or not, so nothing passes an acceptance check here.
   */
  @Override
  public boolean isAcceptableScore(double inScore) {
    return false;
  }

  @Override
  public KnowledgeModel answerLM(Query inQuery, Iterable<String> inFieldNames, List<EditorUtterance> inQuestions, List<EditorUtterance> inAnswers) throws IOException {
    return null;
  }

  @Override
  public List<ScoredObject<EditorUtterance>> scoredQuestions(Query inQuery, List<EditorUtterance> inQuestions) throws IOException {
    return Collections.emptyList();
  }

  @Override
  public List<ScoredObject<Integer>> search(Query inQuery) throws IOException {
      return Collections.emptyList();
  }

  /**
   * Reports zero objects, matching the empty search results.
   */
  public int objectCount() {
    return 0;
  }

}
