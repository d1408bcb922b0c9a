/*
 * Holds one value of a red-black tree with its colour and its left, right and parent links.
 * Search, smallest and largest walk down the links, while the parent, grandparent, uncle, sibling
 * and side helpers give the rebalancing code the relatives it recolours and rotates.
 * orderedTraversal calls a reflected method on each node in sorted order, and checkRBT recursively
 * checks the colour rules while returning black heights.
 */
package edu.bellalia.ict.nl.util.bst;

import java.lang.reflect.Method;

class Node<V extends Comparable<V>> {
	/**
	 * Every constructed node is red despite this default, so the tree must recolour a new root
	 * black itself.
	 */
	boolean color = RedBlackTree.BLACK;
	V value;
	  
	Node<V> right = null;
	Node<V> left = null;
	Node<V> parent = null;
	public Node(Node<V> parent, V v) {
		value = v;
		color = RedBlackTree.RED;
		this.parent = parent;
	}
	/**
	 * Parses as (!color) == BLACK, which is true exactly when color is RED (true).
	 */
	boolean isRed() {return !color == RedBlackTree.BLACK;}
	boolean isBlack() {return color == RedBlackTree.BLACK;}
	
	/**
	 * Visits the left subtree, then this node, then the right subtree, calling method on toRun
	 * with this node as its only argument; a failing call is printed and the walk goes on.
	 */
	public void orderedTraversal(Object toRun, Method method) {
		if (left != null) {
			left.orderedTraversal(toRun, method);
		}
		try {
			method.invoke(toRun, new Object[]{this});
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (right != null) {
			right.orderedTraversal(toRun, method);
		}
	}
	
	public Node<V> getSmallest() {
		Node<V> n = this;
		while (n.left!=null) {
			n = n.left;
		}
		return n;
	}
	public Node<V> getLargest() {
		Node<V> n = this;
		while(n.right!=null) {
			n = n.right;
		}
		return n;
	}
	/**
	 * Iterative descent from this node: with 5 at the top and 3 as its left child, find(4) goes
	 * left to 3, then right to a missing child and returns null.
	 */
	public Node<V> find(V v) {
		Node<V> n = this;
		while (n!=null) {
			int cmp = v.compareTo(n.value);
			if (cmp == 0) return n;
			if (cmp < 0) n = n.left;
			else n = n.right;
		}
		return null;
	}
	/**
	 * Only the downward link is cleared; the child's parent field still points here.
	 */
	void deleteThisChild(Node<V> child) {
		if (right == child) right = null;
		else {
			assert left == child;
			left = null;
		}
	}
	public Node<V> getParent() {
		return parent;
	}
	public Node<V> getGrandParent() {
		if (getParent()!= null) return getParent().getParent();
		return null;
	}
	
	/**
	 * The grandparent's other child, or null when this node has no grandparent.
	 */
	public Node<V> getUncle() {
		Node<V> p = getParent();
		if (p != null) {
			Node<V> g = p.getParent();
			if (g!=null) {
				if (g.right == p) return g.left;
				return g.right;
			}
		}
		return null;
	}
	public Node<V> getSibling() {
		Node<V> p = getParent();
		if (p != null) {
			if (p.right == this) return p.left;
			else return p.right;
		}
		return null;
	}
	public boolean isRightChild() {
		Node<V> p = getParent();
		return (p!=null && p.right == this);
	}
	public boolean isLeftChild() {
		Node<V> p = getParent();
		return (p!=null && p.left == this);
	}
	
	@Override
	public String toString() {
		String lefts = "";
		String rights = "";
		if (left !=null) lefts =  left.toString();
		if (right !=null) rights = right.toString();

		// A black 5 with a red left leaf 3 prints as ((,3_r,),5_b,).
		return "(" + lefts + "," + value + "_" + ((isRed())? "r" : "b") + "," +rights+")";
	}
	/**
	 * Returns the number of black nodes on each path from this node down, with missing children
	 * counting 0; a black node with two red leaves returns 1. Throws on a red node with a red
	 * child, a non-black root or unequal counts.
	 */
	public int checkRBT() throws Exception {
		if (isRed()) {
	      if (right != null && right.isRed()) {
	    	  throw new Exception ("right child of red node: " + value + " is also red.");
	      }
	      if (left != null && left.isRed()){
	    	  throw new Exception ("left child of red node: " + value + " is also red.");
	      }
	    }
	    if (parent==null && !isBlack()) {
	    	throw new Exception ("root not black");
	    }
	    int leftC = 0;
	    int rightC = 0;
	    if (left !=null) {
	    	leftC = left.checkRBT();
	    }
	    if (right != null) {
	    	rightC = right.checkRBT();
	    }
	    if (leftC != rightC) {
	    	throw new Exception ("unequal number of black nodes in right and left children of: " + value);
	    }
	    if (isBlack()) {
	    	return 1+leftC;
	    }
	    return leftC;
	}
	public void print() {
		print(this);
	}
	/**
	 * Prints its argument rather than this node, which lets orderedTraversal invoke it as a
	 * one-argument method on any node.
	 */
	public void print(Node<V> n) {
		System.out.print(n.value+ " ");
	}
}
