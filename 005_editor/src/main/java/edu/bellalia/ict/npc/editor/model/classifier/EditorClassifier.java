/*
 * Extends an integer-keyed searcher with clarity measures, corpus counts, a score acceptance test,
 * and ways to score every question or build a per-field answer model for a query.
 */
package edu.bellalia.ict.npc.editor.model.classifier;

import com.leuski.lucene.index.XIndexReader;
import com.leuski.lucene.retrieval.Query;
import com.leuski.lucene.retrieval.Searcher;
import com.leuski.lucene.util.ScoredObject;

import edu.bellalia.ict.npc.editor.model.EditorUtterance;

import java.io.IOException;
import java.util.List;

public interface EditorClassifier
extends Searcher<Integer> {

  double computeDocumentClarity(Query inQuery) throws IOException;

  double computeQueryClarity(Query inQuery) throws IOException;

  XIndexReader getDocumentIndexReader();

  List<ScoredObject<Integer>> baseSearch(Query inQuery) throws IOException;

  int getQuestionCount();
  int getAnswerCount();
  int getLinkCount();

  /**
   * Decides whether a search score passes; the implementations here use a strict comparison or
   * reject all.
   */
  boolean isAcceptableScore(double inScore);

  List<ScoredObject<EditorUtterance>> scoredQuestions(Query inQuery, List<EditorUtterance> inQuestions) throws IOException;

  KnowledgeModel answerLM(Query inQuery, Iterable<String> fieldNames, List<EditorUtterance> inQuestions, List<EditorUtterance> inAnswers) throws IOException;

}
