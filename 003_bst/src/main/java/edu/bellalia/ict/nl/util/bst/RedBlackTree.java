/*
 * Keeps distinct comparable values in a red-black tree. insert descends like a plain binary search
 * tree, attaches a red leaf and repairs colours through the insertCase chain; delete copies an
 * in-order neighbour's value into the target, removes the neighbour's node and repairs through
 * deleteCase1 to deleteCase6. Both chains restructure only through rotateLeft and rotateRight,
 * which also move root when rotating at the top. The iterator stores its position as the list of
 * left and right moves from the root, and a tree emptied by delete keeps a root with a null value,
 * which insert, find and the iterator treat as empty.
 */
package edu.bellalia.ict.nl.util.bst;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class RedBlackTree<V extends Comparable<V>> implements Iterable<Node<V>>{
  /**
   * Colours are booleans, with red as true so that Node.isRed can negate color.
   */
  final static boolean BLACK = false;
  final static boolean RED = true;

  private enum ITERSTATE {LEFT, RIGHT};

  /**
   * Counts values actually added; duplicate inserts leave it unchanged.
   */
  private int size = 0;

  private Node<V> root = null;


  /**
   * Requires root to have been set by an earlier insert.
   */
  public void orderedTraversal(Object toRun, Method method) {
    root.orderedTraversal(toRun, method);
  }
  
  /*
   * Implement a tree iterator 
   */
  public class TreeIterator implements Iterator<Node<V>> {
    /**
     * Null before the first next call; otherwise the moves from root to the node last returned.
     */
    private List<ITERSTATE> state = null;
    private Node<V> root = null;
    
    public TreeIterator(Node<V> root) {
      this.root  = root;
    }
    
    /**
     * The first step goes to the leftmost node. If the current node has a right subtree, the step
     * goes right and then fully left; otherwise trailing RIGHT moves are popped and one LEFT move
     * is popped, giving the nearest ancestor whose left subtree held the current node. For [LEFT,
     * RIGHT] with no right child: pop RIGHT to [LEFT], pop LEFT to [], the root.
     */
    private List<ITERSTATE> computeNextState(List<ITERSTATE> state) {
      if (state == null) {
        state = getLeftMost(root);
        return state;
      }
      else {
        Node<V> n = getNodeAtState(state);
        if (n!=null) {
          if (n.right!=null) {
            List<ITERSTATE> p = getLeftMost(n.right);
            state.add(ITERSTATE.RIGHT);
            if (p!=null && !p.isEmpty()) {
              state.addAll(p);
            }
            return state;
          }
          else {
            //pop as long as you only see right moves
            while (state.size()>0 && state.get(state.size()-1) == ITERSTATE.RIGHT) {
              state.remove(state.size()-1);
            }
            if (state.isEmpty()) {
              return null;
            }
            state.remove(state.size()-1);
            return state;
          }
        }
      }
      return null;
    }
    
    /**
     * Answers the same question as computeNextState without changing the path: there is a next
     * node when a right subtree exists or a LEFT move remains before the trailing RIGHT moves.
     */
    private boolean hasNextState(List<ITERSTATE> state) {
      if (state == null) {
        // an empty tree, or one emptied by delete, has nothing to iterate
        return root != null && root.value != null;
      }
      else {
        Node<V> n = getNodeAtState(state);
        if (n!=null) {
          if (n.right!=null) {
            return true;
          }
          else {
            //skip back over the right moves
            int i;
            for (i=state.size()-1; i>=0; i--) {
              if (state.get(i)!=ITERSTATE.RIGHT) {
                break;
              }
            }
            if (i<0) {
              return false;
            }
            return true;
          }
        }
      }
      return false;
    }
    
    /**
     * Moves are relative to n, so callers append them to a path; the list is empty when n has no
     * left child.
     */
    private List<ITERSTATE> getLeftMost(Node<V> n) {
      List<ITERSTATE> state = new ArrayList<ITERSTATE>();
      while (n.left!=null) {
        state.add(ITERSTATE.LEFT);
        n = n.left;
      }
      return state;
    }
    
    /**
     * Replays the moves from root; an empty list means the root itself.
     */
    private Node<V> getNodeAtState(List<ITERSTATE> state) {
      if (state == null) {
        return null;
      }
      if (state.isEmpty()) {
        return root;
      }
      Node<V> n = root;
      for (ITERSTATE d: state) {
        if (n == null) {
          break;
        }
        switch (d) {
        case LEFT: n = n.left; break;
        case RIGHT: n = n.right; break;
        }
      }
      return n;
    }
    @Override
    public boolean hasNext() {
      return hasNextState(state);
    }

    @Override
    public Node<V> next() {
      // Past the last node the path becomes null, so next then returns null rather than throwing.
      state = computeNextState(state);
      return getNodeAtState(state);
    }
      
  }
  
  @Override
  public Iterator<Node<V>> iterator() {
    return new TreeIterator(root);
  }



  public Node<V> getSmallest() {
    return root.getSmallest();
  }

  public Node<V> getLargest() {
    return root.getLargest();
  }


  public Node<V> find(V v) {
    // A null root value marks a tree emptied by delete.
    if (root.value == null) {
      return null;
    }
    return root.find(v);
  }
  
  public int checkRBT() throws Exception {
    return root.checkRBT();
  }

  /**
   * Removes a value: it is replaced by its in-order neighbour, whose node is then
   * unlinked and the tree rebalanced.
   */
  public void delete(V v) {
    Node<V> n = find(v);
    Node<V> closest = null;
    if (n == null) {
      return;
    }

    // Prefers the successor (smallest of the right subtree), else the predecessor; a leaf removes
    // its own node. Either neighbour lies at the end of a subtree, so it has at most one child.
    if (n.right!=null) {
      closest = n.right.getSmallest();
    }
    else if (n.left!=null) {
      closest = n.left.getLargest();
    }

    if (closest==null) {
      closest = n;
    }
    else {
      n.value = closest.value;
    }

    Node<V> child = ((closest.right!=null) ? closest.right : closest.left);

    // The child's value moves up into closest and the child's node is unlinked; repair runs from
    // closest only when both were black.
    if (child != null) {
      closest.value = child.value;
      closest.deleteThisChild(child);
      if (closest.isBlack() && child.isBlack()) {
        deleteCase1(closest);
      }
    }
    else {
      // Repair runs before unlinking because the delete cases read closest's parent and sibling.
      Node<V> p = closest.getParent();
      if (p!=null) {
        if (closest.isBlack()) {
          deleteCase1(closest);
        }
        closest.getParent().deleteThisChild(closest);
      }
      else {
        // The last node is kept with a null value rather than clearing root; insert replaces it.
        closest.value = null;
      }
    }
    size--;
  }

  /**
   * Reaching the root ends repair, since every path has then lost the same one black.
   */
  private void deleteCase1(Node<V> n) {
    if (!(n.getParent()==null)) {
      deleteCase2(n);
    }
  }
  /**
   * A red sibling is turned into a black one by recolouring and rotating at the parent, so later
   * cases can assume a black sibling.
   */
  private void deleteCase2(Node<V> n) {
    Node<V> s = n.getSibling();
    if (s.isRed()) {
      s.color = BLACK;
      n.getParent().color = RED;
      if (n.isLeftChild()) {
        rotateLeft(n.getParent());
      }
      else {
        rotateRight(n.getParent());
      }
    }
    deleteCase3(n);
  }
  /**
   * When parent, sibling and the sibling's children are all black, repainting the sibling red
   * removes a black from its side too, and the shortage moves up to the parent.
   */
  private void deleteCase3(Node<V> n) {
    Node<V> s = n.getSibling();
    Node<V> p = n.getParent();
    if (p.isBlack() && s.isBlack() && 
        (s.left==null || s.left.isBlack()) && 
        (s.right == null || s.right.isBlack())) {
      s.color = RED;
      deleteCase1(p);
    }
    else {
      deleteCase4(n);
    }
  }
  /**
   * A red parent with a black sibling and black nephews: swapping their colours adds a black on
   * n's side only, which finishes repair.
   */
  private void deleteCase4(Node<V> n) {
    Node<V> s = n.getSibling();
    Node<V> p = n.getParent();
    if (p.isRed() && s.isBlack() &&  
        (s.left==null || s.left.isBlack()) && 
        (s.right == null || s.right.isBlack())) {
      p.color = BLACK;
      s.color = RED;
    }
    else {
      deleteCase5(n);
    }
  }
  /**
   * Rotates at the sibling so that a red nephew on the near side ends up on the far side, which
   * deleteCase6 needs.
   */
  private void deleteCase5(Node<V> n) {
    Node<V> s = n.getSibling();
    if (s.isBlack()) {
      if (n.isLeftChild() && (s.right == null || s.right.isBlack()) && 
          s.left!=null && s.left.isRed()) {
        s.color = RED;
        s.left.color = BLACK;
        rotateRight(s);
      }
      else if (n.isRightChild() && (s.left == null || s.left.isBlack()) && 
          s.right!=null && s.right.isRed()) {
        s.color = RED;
        s.right.color = BLACK;
        rotateLeft(s);
      }
    }
    deleteCase6(n);
  }

  /**
   * The sibling takes the parent's colour, the parent and far nephew go black, and rotating at the
   * parent adds one black above n.
   */
  private void deleteCase6(Node<V> n) {
    Node<V> s = n.getSibling();
    Node<V> p = n.getParent();
    s.color = p.color;
    p.color = BLACK;

    if (n.isLeftChild()) {
      s.right.color = BLACK;
      rotateLeft(p);
    }
    else {
      s.left.color = BLACK;
      rotateRight(p);
    }
  }




  /**
   * Inserting 5 then 3 gives a black root 5 and a red left leaf 3; the parent is black, so
   * insertCase2 does nothing.
   */
  public void insert(V nv) {
    Node<V> n;
    if (root != null && root.value != null) {
      n = root;
      while (true) {
        int cmp = nv.compareTo(n.value);
        if (cmp < 0) {
          if (n.left == null) {
            n.left = new Node<V>(n, nv);
            insertCase2(n.left);
            size++;
            return;
          }
          n = n.left;
        } 
        else if (cmp > 0) {
          if (n.right == null) {
            n.right = new Node<V>(n, nv);
            insertCase2(n.right);
            size++;
            return;
          }
          n = n.right;
        } 
        else {
          return;
        }
      }
    }
    else {
      // Used both for a never-filled tree and for a root left with a null value by delete.
      root = new Node<V>(null, nv);
      root.color = BLACK;
      size = 1;
    }

  }

  /**
   * Reached after a grandparent was repainted red; if it is the root it goes back to black.
   */
  private void insertCase1(Node<V> n) {
    if (n.parent == null) {
      n.color = BLACK;
    }
    else {
      insertCase2(n);
    }
  }
  /**
   * Entry point for a new leaf; a black parent needs no change.
   */
  private void insertCase2(Node<V> n) {
    if (n.getParent().isRed()) {
      insertCase3(n);
    }
  }
  private void insertCase3(Node<V> n) {
    Node<V> u = n.getUncle();
    Node<V> p = n.getParent();
    // Red parent and red uncle: the grandparent takes the red and is checked again from there.
    if (p.isRed() && u != null && u.isRed()) {
      Node<V> g = p.getParent();
      g.color = RED;
      p.color = BLACK;
      u.color = BLACK;
      insertCase1(g);
    }
    else {
      insertCase4(n);
    }
  }
  /**
   * An inner grandchild is rotated to the outer side first; after rotateLeft(p) the old parent is
   * n's left child, and n is moved to it so insertCase5 sees an outer red pair.
   */
  private void insertCase4(Node<V> n) {
    Node<V> p = n.getParent();
    if (n.isRightChild() && p.isLeftChild()) {
      rotateLeft(p);
      n = n.left;
    }
    else if (n.isLeftChild() && p.isRightChild()) {
      rotateRight(p);
      n = n.right;
    }
    insertCase5(n);
  }
  /**
   * Parent goes black and grandparent red, then rotating at the grandparent lifts the parent to
   * the top of that subtree.
   */
  private void insertCase5(Node<V> n) {
    final Node<V> g = n.getGrandParent();
    n.getParent().color = BLACK;
    g.color = RED;
    if (n.isLeftChild() && (n.getParent().isLeftChild())) {
      rotateRight(g);
    }
    else {
      rotateLeft(g);
    }
  }
  /**
   * n.right must exist: it rises into n's place, its left subtree becomes n's right subtree, and
   * the parent links of all moved nodes are rewritten, updating root when n had no parent.
   */
  private void rotateLeft(Node<V> n) {
    Node<V> p = n.getParent();
    Node<V> rightC = n.right;
    if (p!=null) {
      if (n.isLeftChild()) {
        p.left = rightC;
      }
      else {
        p.right = rightC;
      }
    }
    else {
      root = rightC;
    }
    rightC.parent = p;
    if (rightC.left!=null) {
      rightC.left.parent = n;
    }
    n.right = rightC.left;
    n.parent = rightC;
    rightC.left = n;        
  }

  /**
   * Mirror of rotateLeft: n.left must exist and rises into n's place.
   */
  private void rotateRight(Node<V> n) {

    Node<V> p = n.getParent();
    Node<V> leftC = n.left;
    if (p!=null) {
      if (n.isLeftChild()) {
        p.left = leftC;
      }
      else {
        p.right = leftC;
      }
    }
    else {
      root = leftC;
    }
    leftC.parent = p;
    if (leftC.right!=null) {
      leftC.right.parent = n;
    }
    n.left = leftC.right;
    n.parent = leftC;
    leftC.right = n;
  }

  public int getSize() {
    return size;
  }


  /**
   * Inserts 400 random values from 0 to 999, checking the tree after each insert, then deletes the
   * iterated values in shuffled order, printing and checking after each delete.
   */
  public static void main(String[] args) throws Exception {
    Random r = new Random();
    RedBlackTree<Integer> x = new RedBlackTree<Integer>();
    for (int i=0; i<400; i++) {
      int j = r.nextInt(1000);
      System.out.println(j);
      x.insert(j);
      x.checkRBT();
    }
    System.out.println();
    List<Integer> all = new ArrayList<Integer>();
    for (Iterator<Node<Integer>> it = x.iterator(); it.hasNext();) {
      Node<Integer> e = it.next();
      all.add(e.value);
    }
    Collections.shuffle(all);
    x.orderedTraversal(x.root, Node.class.getMethod("print", Node.class));
    System.out.println();
    for (Integer i: all) {
      System.out.println(i);
      x.delete(i);
      x.orderedTraversal(x.root, Node.class.getMethod("print", Node.class));
      System.out.println();
      x.checkRBT();
    }
  }


  
}
