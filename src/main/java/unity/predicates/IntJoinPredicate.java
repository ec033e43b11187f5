/*
 * Joins two relations on equality of one integer attribute from each, with an optional filter
 * predicate applied to matching tuples. Null attributes never match. For ordering, a null sorts
 * first.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * This class constructs a join predicate on equality of two integer attributes,
 * one from each relation.
 * <p>This join predicate can be used as an equijoin.
 */
public class IntJoinPredicate extends JoinPredicate implements Serializable {
  private static final long serialVersionUID = 1L;
  private int attr1Loc;
  private int attr2Loc;

  public IntJoinPredicate(int idx1, int idx2, SelectionPredicate filterPredicate) {
    super();
    attr1Loc = idx1;
    attr2Loc = idx2;
    this.filterPredicate = filterPredicate;
  }

  public int getAttr1Loc() {
    return attr1Loc;
  }

  public int getAttr2Loc() {
    return attr2Loc;
  }

  public boolean isEquiJoin() {
    return true;
  }

  public JoinPredicate inversePredicate() {
    // Swapping the indices and setting inverse keeps the filter tuple in its original left and
    // right order.
    JoinPredicate pred = new IntJoinPredicate(attr2Loc, attr1Loc, filterPredicate);
    pred.inverse = true;
    pred.filterPredicate = filterPredicate;
    pred.queryNode = queryNode;
    return pred;
  }

  public boolean isEqual(Tuple t1, Tuple t2) throws SQLException {
    // wasNull is read right after each getInt, because the returned int alone cannot show a null.
    int c1 = t1.getInt(attr1Loc);
    if (t1.wasNull) {
      return false;
    }
    int c2 = t2.getInt(attr2Loc);
    if (t2.wasNull) {
      return false;
    }
    if (c1 != c2) {
      return false;
    }
    if (filterPredicate == null) {
      return true;
    }
    return evaluateFilter(t1, t2);
  }

  // nulls sort before all non-null values
  public boolean isLessThan(Tuple t1, Tuple t2) throws SQLException {
    // For example, null against 5 gives true, 5 against null gives false, and null against null
    // gives false.
    int c1 = t1.getInt(attr1Loc);
    int c2 = t2.getInt(attr2Loc);
    if (t1.wasNull) {
      return !t2.wasNull;
    } else if (t2.wasNull) {
      return false;
    } else {
      return (c1 < c2);
    }
  }

  public String toString(Relation relation1, Relation relation2) {
    StringBuilder sb = new StringBuilder(250);
    sb.append(relation1.getAttribute(attr1Loc).getName() + " = " + relation2.getAttribute(attr2Loc).getName());
    if (filterPredicate != null) {
      Relation joined = new Relation(relation1);
      joined.mergeRelation(relation2);
      if (sb.length() > 0) {
        sb.append(" AND ");
      }
      sb.append(filterPredicate.toString(joined));
    }
    return sb.toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(250);
    // Without relations there are no attribute names, so the positions are printed instead.
    sb.append("Relation1.attribute#" + attr1Loc + " = " + "Relation2.attribute#" + attr2Loc);
    if (filterPredicate != null) {
      if (sb.length() > 0) {
        sb.append(" AND ");
      }
      sb.append(filterPredicate.toString());
    }
    return sb.toString();
  }

  public int getHashKeyInput1(Tuple t) throws SQLException {
    return getHashKey(t, attr1Loc);
  }

  public int getHashKeyInput2(Tuple t) throws SQLException {
    return getHashKey(t, attr2Loc);
  }

  // status 1 marks a tuple with a null join attribute, 0 a hashable one
  private int getHashKey(Tuple t, int attrLoc) throws SQLException {
    if (t.isNull(attrLoc)) {
      t.setStatus(Tuple.STATUS_WAS_NULL);
      return 0;
    } else {
      t.setStatus(Tuple.STATUS_CLEAR);
      // The integer value itself is the hash key, so equal values from both inputs fall into the
      // same bucket.
      return t.getInt(attrLoc);
    }
  }
}
