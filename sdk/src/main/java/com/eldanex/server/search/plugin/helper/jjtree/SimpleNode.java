/*
 * Holds a parse-tree node's kind id, parent, children, optional token value and parser.
 * jjtAddChild grows the child array to fit each index, and childrenAccept hands one shared data
 * object to each child's visitor, left to right.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

/**
 * Base of the parse-tree nodes: children, parent and the token text (value) of the node.
 */
public class SimpleNode implements Node {

  protected Node parent;
  protected Node[] children;
  protected int id;
  protected Object value;
  protected SolrPreprocessor parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(SolrPreprocessor p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) { parent = n; }
  public Node jjtGetParent() { return parent; }

  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      // The array grows only to index plus one, copying old entries. Adding child 2 to an empty
      // node gives length 3, with slots 0 and 1 left null until they are filled.
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    // The count is the array length, which is the highest index added plus one.
    return (children == null) ? 0 : children.length;
  }

  public void jjtSetValue(Object value) { this.value = value; }
  public Object jjtGetValue() { return value; }

  public int getId() { return id; }

  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /** Accept the visitor on all children, left to right. **/
  public Object childrenAccept(SolrPreprocessorVisitor visitor, Object data) {
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        children[i].jjtAccept(visitor, data);
      }
    }
    // The same data object is returned, so visitors collect their results in it rather than in
    // return values.
    return data;
  }

  /**
   * The id indexes the node-name table, so it must lie within that table.
   */
  public String toString() { return SolrPreprocessorTreeConstants.jjtNodeName[id]; }
  public String toString(String prefix) { return prefix + toString(); }

  /** Prints the subtree, one node a line, indented by depth. */
  public void dump(String prefix) {
    System.out.println(toString(prefix) + (value != null ? " [" + value + "]" : ""));
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        SimpleNode n = (SimpleNode)children[i];
        // Empty child slots are skipped when printing.
        if (n != null) {
          n.dump(prefix + " ");
        }
      }
    }
  }
}
