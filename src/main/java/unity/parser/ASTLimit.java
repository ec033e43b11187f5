/*
 * Parse-tree node type whose two constructors pass the node id, optionally with the uql parser, to
 * SimpleNode.
 */
package unity.parser;

class ASTLimit extends SimpleNode {
  public ASTLimit(int id) {
    super(id);
  }

  public ASTLimit(uql p, int id) {
    super(p, id);
  }
}
