/*
 * Replaces the com.leuski.util library (the author's own, not served): a set of list indexes.
 */
package com.leuski.util;

import java.util.TreeSet;

public class IndexSet extends TreeSet<Integer> {
	public IndexSet(int... indexes) {
		for (int i : indexes) {
			add(i);
		}
	}
}
