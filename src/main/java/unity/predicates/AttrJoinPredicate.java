/*
 * Joins two relations on equality of several attribute pairs, then optionally applies a filter
 * predicate to each matching pair of tuples. isEqual checks the pairs through
 * JoinPredicate.compare and returns false as soon as any value is null. isLessThan orders tuples
 * lexicographically over the same pairs. The two hash key methods let a hash join place tuples
 * from both inputs into the same buckets. inversePredicate swaps the sides, so the other relation
 * can become the first input.
 */
package unity.predicates;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.util.HashFunc;

/**
 * This class extends JoinPredicate to join on equality of a list of attribute pairs,
 * one attribute from each relation per pair.
 * <p>An optional filter predicate is applied after the attributes match.
 */
public class AttrJoinPredicate extends JoinPredicate implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * attr1Locs[i] in the first relation is paired with attr2Locs[i] in the second, so the two
   * arrays must have the same length.
   */
  private int[] attr1Locs;
  private int[] attr2Locs;
  /**
   * Reused scratch buffer for hash key values, sized from attr1Locs, and shared by both hash key
   * methods.
   */
  private Object[] vals;

  public AttrJoinPredicate(int[] idx1, int[] idx2, SelectionPredicate filterPredicate) {
    super();
    attr1Locs = idx1;
    attr2Locs = idx2;
    this.filterPredicate = filterPredicate;
    vals = new Object[attr1Locs.length];
  }

  public int[] getAttr1Locs() {
    return attr1Locs;
  }

  public int[] getAttr2Locs() {
    return attr2Locs;
  }

  public JoinPredicate inversePredicate() {
    // Setting inverse makes evaluateFilter swap the tuples back, so the filter still sees the
    // original left and right columns.
    JoinPredicate pred = new AttrJoinPredicate(attr2Locs, attr1Locs, filterPredicate);
    pred.queryNode = queryNode;
    pred.inverse = true;
    return pred;
  }

  public boolean isEqual(Tuple t1, Tuple t2) throws SQLException {
    try {
      // Any null attribute on either side means no match, following SQL semantics where null never
      // equals anything.
      for (int i = 0; i < attr1Locs.length; i++) {
        Object c1 = t1.getObject(attr1Locs[i]);
        if (c1 == null) {
          return false;
        }
        Object c2 = t2.getObject(attr2Locs[i]);
        if (c2 == null) {
          return false;
        }
        if (!compare(c1, c2)) {
          return false;
        }
      }
      if (filterPredicate == null) {
        return true;
      }
      return evaluateFilter(t1, t2);
    } catch (Exception e) {
      throw new SQLException(UnityDriver.i18n.getString("AttrJoinPredicate.JoinError") + e);
    }
  }

  /**
   * check from the first one to the last one
   */
  @SuppressWarnings("unchecked")
  public boolean isLessThan(Tuple t1, Tuple t2) throws SQLException {
    try {
      // For example, keys (3, null) against (3, 7): the first pair is equal, then null comes
      // before 7, so the result is true.
      for (int i = 0; i < attr1Locs.length; i++) {
        Comparable c1 = (Comparable) t1.getObject(attr1Locs[i]);
        Comparable c2 = (Comparable) t2.getObject(attr2Locs[i]);
        if (c1 != null && c2 != null) {
          int val = c1.compareTo(c2);
          if (val != 0) {
            return (val < 0);
          }
        } else {
          if (c1 == null && c2 != null) {
            return true;
          } else if (c1 != null && c2 == null) {
            return false;
          } else if (c1 == null && c2 == null) {
            // Two nulls count as equal, so the loop moves on to the next pair; if all pairs tie,
            // the result is false.
            if (i == attr1Locs.length - 1) {
              return false;
            }
          }
        }
      }
      return false;
    } catch (Exception e) {
      throw new SQLException(UnityDriver.i18n.getString("AttrJoinPredicate.JoinError") + e);
    }
  }

  public String toString(Relation relation1, Relation relation2) {
    StringBuilder sb = new StringBuilder(250);
    if (attr1Locs.length > 0) {
      sb.append(relation1.getAttribute(attr1Locs[0]).getName() + " = " + relation2.getAttribute(attr2Locs[0]).getName());
      for (int i = 1; i < attr1Locs.length; i++) {
        sb.append(" AND " + relation1.getAttribute(attr1Locs[i]).getName() + " = " + relation2.getAttribute(attr2Locs[i]).getName());
      }
    }
    if (filterPredicate != null) {
      // The filter refers to columns of the concatenated tuple, so its text is built against both
      // relations merged.
      Relation joined = new Relation(relation1);
      joined.mergeRelation(relation2);
      if (sb.length() > 0) {
        sb.append(" AND ");
      }
      sb.append(filterPredicate.toString(joined));
    }
    return sb.toString();
  }

  public int getHashKeyInput1(Tuple t) throws SQLException {
    return getHashKey(t, attr1Locs);
  }

  public int getHashKeyInput2(Tuple t) throws SQLException {
    return getHashKey(t, attr2Locs);
  }

  // status 1 marks a tuple with a null join attribute, 0 a hashable one
  private int getHashKey(Tuple t, int[] attrLoc) throws SQLException {
    // Stops at the first null, marks the tuple, and returns 0; only tuples whose status is clear
    // get a real hash key.
    for (int i = 0; i < attrLoc.length; i++) {
      vals[i] = t.getObject(attrLoc[i]);
      if (vals[i] == null) {
        t.setStatus(Tuple.STATUS_WAS_NULL);
        return 0;
      }
    }
    t.setStatus(Tuple.STATUS_CLEAR);
    return HashFunc.hash(vals);
  }

  public boolean isEquiJoin() {
    return true;
  }
}
