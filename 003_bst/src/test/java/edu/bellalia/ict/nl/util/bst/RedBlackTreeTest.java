/*
 * Checks the red-black tree against a sorted list of what was inserted. The tests cover random
 * inserts and deletes, each followed by the tree's own rule check, plus in-order iteration,
 * smallest and largest values, and the empty, emptied and single-node cases.
 */
package edu.bellalia.ict.nl.util.bst;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class RedBlackTreeTest {

	/**
	 * Collects values in the iterator's order, which the tests expect to be ascending.
	 */
	private static List<Integer> values(RedBlackTree<Integer> tree) {
		List<Integer> all = new ArrayList<Integer>();
		for (Node<Integer> n : tree) {
			all.add(n.value);
		}
		return all;
	}

	@Test
	public void insertDeleteKeepsRules() throws Exception {
		RedBlackTree<Integer> tree = new RedBlackTree<Integer>();
		Random r = new Random(7);
		List<Integer> inserted = new ArrayList<Integer>();
		for (int i = 0; i < 200; i++) {
			int v = r.nextInt(1000);
			// Skips values already present, so the inserted list holds distinct values; the size
			// test short-circuits, so find is never called on an empty tree.
			if (tree.getSize() == 0 || tree.find(v) == null) {
				tree.insert(v);
				inserted.add(v);
			}
			tree.checkRBT();
		}
		List<Integer> sorted = new ArrayList<Integer>(inserted);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, values(tree));
		assertEquals(sorted.get(0), tree.getSmallest().value);
		assertEquals(sorted.get(sorted.size() - 1), tree.getLargest().value);
		// Deletes every value but the last one inserted, so the tree never empties here.
		for (int i = 0; i < inserted.size() - 1; i++) {
			tree.delete(inserted.get(i));
			tree.checkRBT();
		}
		assertNull(tree.find(inserted.get(0)));
	}

	@Test
	public void iteratesRootWithoutLeftChild() {
		RedBlackTree<Integer> tree = new RedBlackTree<Integer>();
		tree.insert(1);
		assertEquals(List.of(1), values(tree));
		tree.insert(2);
		assertEquals(List.of(1, 2), values(tree));
	}

	@Test
	public void emptyAndEmptiedTrees() {
		RedBlackTree<Integer> tree = new RedBlackTree<Integer>();
		assertEquals(List.of(), values(tree));
		tree.insert(1);
		// Deleting an absent value must leave the tree as it was.
		tree.delete(2);
		tree.delete(1);
		assertEquals(List.of(), values(tree));
		assertNull(tree.find(1));
		tree.insert(3);
		assertEquals(List.of(3), values(tree));
	}

}
