/*
 * Replaces the com.leuski.lucene library (the author's own, not served): questions and answers in two in-memory Lucene indexes (the terms in a field "text" with term
 * vectors, the list index in a stored field "id"), the links between them, and the term statistics
 * read back from the indexes.
 */
package com.leuski.lucene.index.rm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;

import com.leuski.lucene.evaluation.CrosslingualData;
import com.leuski.lucene.index.ObjectIndexer;
import com.leuski.lucene.index.XIndexReader;
import com.leuski.lucene.retrieval.ParseException;
import com.leuski.lucene.retrieval.QueryDocumentLink;

public class ParallelCorpus<Q, D> {
	public static final String FIELD = "text";
	public static final String ID = "id";

	/** The terms of one index: per document its term counts and length, and the collection's. */
	public static class Statistics {
		public final List<Map<String, Integer>> documents = new ArrayList<Map<String, Integer>>();
		public final int[] lengths;
		public final Map<String, Long> collection = new HashMap<String, Long>();
		public long total;

		Statistics(IndexReader inReader) throws IOException {
			lengths = new int[inReader.maxDoc()];
			for (int i = 0; i < inReader.maxDoc(); i++) {
				Map<String, Integer> tf = new HashMap<String, Integer>();
				Terms terms = inReader.termVectors().get(i, FIELD);
				if (terms != null) {
					TermsEnum te = terms.iterator();
					for (BytesRef t = te.next(); t != null; t = te.next()) {
						int n = (int) te.totalTermFreq();
						tf.put(t.utf8ToString(), n);
						collection.merge(t.utf8ToString(), (long) n, Long::sum);
						lengths[i] += n;
						total += n;
					}
				}
				documents.add(tf);
			}
		}

		/** The collection probability of a term, 0 for an unknown one. */
		public double collectionProbability(String inTerm) {
			return total == 0 ? 0 : collection.getOrDefault(inTerm, 0L) / (double) total;
		}
	}

	private final IndexReader mQueryReader;
	private final XIndexReader mDocumentReader;
	private final QueryDocumentLink[] mLinks;
	private final Statistics mQueryStatistics;
	private final Statistics mDocumentStatistics;

	private ParallelCorpus(IndexReader inQueryReader, IndexReader inDocumentReader, QueryDocumentLink[] inLinks) throws IOException {
		mQueryReader = inQueryReader;
		mDocumentReader = new XIndexReader(inDocumentReader);
		mLinks = inLinks;
		mQueryStatistics = new Statistics(inQueryReader);
		mDocumentStatistics = new Statistics(inDocumentReader);
	}

	private static <T> IndexReader index(List<T> inObjects, ObjectIndexer<? super T> inIndexer) throws IOException, ParseException {
		ByteBuffersDirectory dir = new ByteBuffersDirectory();
		FieldType type = new FieldType(TextField.TYPE_NOT_STORED);
		type.setStoreTermVectors(true);
		try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer(CharArraySet.EMPTY_SET)))) {
			for (int i = 0; i < inObjects.size(); i++) {
				Document doc = new Document();
				doc.add(new StoredField(ID, String.valueOf(i)));
				doc.add(new Field(FIELD, String.join(" ", inIndexer.terms(inObjects.get(i))), type));
				w.addDocument(doc);
			}
		}
		return DirectoryReader.open(dir);
	}

	/** Indexes the questions and answers of the data; the links join them by list index. */
	public static <QO, DO> ParallelCorpus<Integer, Integer> build(CrosslingualData<QO, DO, ?> inData, ObjectIndexer<? super QO> inQueryIndexer,
			ObjectIndexer<? super DO> inDocumentIndexer) throws IOException, ParseException {
		List<QueryDocumentLink> links = new ArrayList<QueryDocumentLink>();
		List<QO> queries = inData.getQueryObjects();
		for (int q = 0; q < queries.size(); q++) {
			for (Integer d : inData.getQueryDocumentMap().getOrDefault(queries.get(q), Set.of())) {
				links.add(new QueryDocumentLink(q, d));
			}
		}
		return new ParallelCorpus<Integer, Integer>(index(queries, inQueryIndexer), index(inData.getDocumentObjects(), inDocumentIndexer),
				links.toArray(new QueryDocumentLink[0]));
	}

	public IndexReader getQueryIndexReader() {
		return mQueryReader;
	}

	public XIndexReader getDocumentIndexReader() {
		return mDocumentReader;
	}

	public QueryDocumentLink[] getQueryDocumentLinks() {
		return mLinks;
	}

	public Statistics getQueryStatistics() {
		return mQueryStatistics;
	}

	public Statistics getDocumentStatistics() {
		return mDocumentStatistics;
	}
}
