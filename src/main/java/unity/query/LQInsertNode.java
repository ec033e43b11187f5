package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.operators.Operator;

/**
 * LQInsertNode is the logical query node for an insert statement.
 *
 *  LQInsertNode(table name, set of field references, set of values to add)
 *
 */
public class LQInsertNode extends LQNode implements Cloneable {

  private static final long serialVersionUID = 1L;

  /** The table to be inserted into. */
  protected GQTableRef sourceTable;

  /** The fields to insert into. */
  protected ArrayList<GQFieldRef> insertFields;

  /** The values/logical expressions to insert - one per field in insertFields. */
  protected ArrayList<Object> insertValues;

  /** The GlobalQuery for the subquery. */
  protected GlobalQuery nestedQuery;


  /**
   * Constructor for an insert statement.
   */
  public LQInsertNode() {
    type = INSERT;
    insertFields = new ArrayList<GQFieldRef>();
    insertValues = new ArrayList<Object>();
    nestedQuery = null; // potentially an additional query to run to find rows/values to add
  }


  /**
   * Set the nested query to be added.
   *
   * @param gq The GlobalQuery that represents the sub query.
   */
  public void setNestedQuery(GlobalQuery gq) {
    nestedQuery = gq;
  }

  /**
   * Add a field to insert into.
   *
   * @param fref The field reference for the field to insert into.
   */
  public void addField(GQFieldRef fref) {
    insertFields.add(fref);
  }

  /**
   * Add all fields (in order) to the set of fields being inserted into.
   *
   * @param tref The table being insert into.
   * @param fieldRefs The field references in the table.
   */
  public void addFields(GQTableRef tref, HashMap<String, GQFieldRef> fieldRefs) {
    // Fields are added in the table's declared field order, which must match the order of the
    // values when no column list is given.
    for (Iterator<SourceField> it = tref.getTable().fieldIterator(); it.hasNext(); ) {
      SourceField fld = it.next();
      // This assumes that getFieldRef finds a GQFieldRef for every field in the table.
      GQFieldRef fref = tref.getFieldRef(fld);
      addField(fref);
    }
  }

  /**
   * Add a value to the set of insert values.
   *
   * @param expr The logical query expression for the value to insert.
   */
  public void addValue(LQExprNode expr) {
    insertValues.add(expr);
  }

  /**
   * Return a text form of this node for debugging.
   *
   * @return The text form of this node for debugging.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(100);
    buf.append(generateBaseSQL());
    buf.append('\n');
    buf.append(generateSubQuerySQL());
    return buf.toString();
  }

  public String generateSubQuerySQL() {
    if (nestedQuery != null) {
      // Builds SQL from the root of the nested query's logical tree. The leading space separates
      // it from the base INSERT text.
      return ' ' + Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot());
    } else
      return "";
  }

  @Override
  public String generateSQL() {
    // The SQL is the base INSERT followed by a newline and any subquery text. With no subquery it
    // still ends in a newline.
    return toString();
  }

  public String generateBaseSQL() {
    String tableName = "";
    if (sourceTable != null)
      tableName = sourceTable.getLocalName();
    StringBuffer buf = new StringBuffer(100);
    buf.append("INSERT INTO ");
    buf.append(tableName);
    if (insertFields != null && insertFields.size() > 0) {
      buf.append(" (");
      // Loops to size-1 so that the separator goes only between names, with the last name appended
      // after the loop.
      for (int i = 0; i < insertFields.size() - 1; i++) {
        buf.append(insertFields.get(i).getName());
        buf.append(", ");
      }
      buf.append(insertFields.get(insertFields.size()-1).getName());
      buf.append(')');
    }
    if (insertValues != null && insertValues.size() > 0) {
      buf.append(" VALUES (");
      for (int i = 0; i < insertValues.size() - 1; i++) {
        // Each value is cast to LQExprNode, so only values added through addValue are valid here.
        buf.append(((LQExprNode)insertValues.get(i)).generateSQL());
        buf.append(", ");
      }
      buf.append(((LQExprNode)insertValues.get(insertValues.size()-1)).generateSQL());
      buf.append(')');
    }
    return buf.toString();
  }

  @Override
  public Operator buildOperator(Operator[] operators, GlobalQuery query, SubQuery subQuery) throws SQLException {
    // No executable operator is built for inserts, so callers must handle a null result.
    return null;
  }

  /**
   * Returns the source table (if any) to add rows to.
   *
   * @return The source table (if any) to add rows to.
   */
  public GQTableRef getSourceTable() {
    return sourceTable;
  }

  /**
   * Set the table to add rows to.
   *
   * @param sourceTable The table to add rows to.
   */
  public void setSourceTable(GQTableRef sourceTable) {
    this.sourceTable = sourceTable;
  }

  @Override
  public void computeCost() {
    // Assumes a child node exists. An insert built without a child fails here.
    long inputRows = getChild(0).getRows();
    int inputTupleSize = getChild(0).tupleSize();
    // Costed like a single pass over the input, one third of the group-by factor. For example,
    // 1000 rows of 200 bytes cost 1000*(1+1) = 2000.
    cost = inputRows * (1+ 0.005 * inputTupleSize);
    rows = 1 * inputRows;
  }

  public ArrayList<GQFieldRef> getInsertFields(){
      return insertFields;
  }
  
  public ArrayList<Object> getInsertValues(){
     return insertValues;
  }
}
