package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;

import unity.engine.JoinTuple;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.functions.F_Compare;
import unity.jdbc.UnityDriver;
import unity.query.LQCondNode;

/**
 * This class is the super class for specific join predicate classes. It provides a generic framework and helping methods. Join predicates
 * override isEqual and isLessThan to define how tuples are matched.
 * <p>The generic predicate allows for an optional filter predicate that is applied to the result of the match before the tuple is returned by
 * the appropriate join.
 * <p>The isEqual(Tuple,Tuple) method returns true if the two tuples are equal based on the comparison defined in each predicate and the
 * optional filter predicate was satisfied if required.
 * <p>The isLessThan(Tuple,Tuple) method returns true if the first tuple is less than the second tuple.
 */
public class JoinPredicate {
  // optional filter predicate to be applied in case of a match
  protected SelectionPredicate filterPredicate;
  // true if the left and right tuples are swapped when evaluating the filter
  protected boolean inverse = false;
  // join tuple to be used for filter predicate evaluation
  protected JoinTuple filterTuple;
  // query node this predicate belongs to
  protected LQCondNode queryNode;

  public JoinPredicate() {
    // construct a reusable dummy join tuple for filter predicate object evaluation
    filterTuple = new JoinTuple();
  }

  /**
   * Constructor
   *
   * @param filterPredicate The predicate to be applied after the join predicate to the joined tuples
   */
  public JoinPredicate(SelectionPredicate filterPredicate) {
    this();
    this.filterPredicate = filterPredicate;
  }

  /**
   * Null means this predicate has no inverse; callers must check before using it.
   */
  public JoinPredicate inversePredicate() {
    return null;
  }

  /**
   * The isEqual(Tuple,Tuple) method returns true if the two tuples are equal based on the comparison defined in each predicate and the
   * optional filter predicate is satisfied if required.
   *
   * @param t1 First tuple to be matched
   * @param t2 Second tuple to be matched
   * @return True if the join predicate is satisfied and the filter is satisfied, otherwise false
   * @exception SQLException Thrown otherwise
   */
  public boolean isEqual(Tuple t1, Tuple t2) throws SQLException {
    // With no filter every pair matches, which is why toString reports a cross product.
    if (filterPredicate == null) {
      return true;
    } else {
      return evaluateFilter(t1, t2);
    }
  }

  /**
   * The isLessThan(Tuple,Tuple) method returns true if the first tuple is less than the second tuple based on the comparison defined in each predicate
   *
   * @param t1 First tuple to be compared
   * @param t2 Second tuple to be compared
   * @return True if the first tuple is less than the second tuple, otherwise false
   * @exception SQLException Thrown otherwise
   */
  public boolean isLessThan(Tuple t1, Tuple t2) throws SQLException {
    // The base class defines no order, so no tuple is ever less than another.
    return false;
  }

  /**
   * The method evaluateFilter(Tuple,Tuple) evaluates the filter predicate
   *
   * @param t1 First tuple to be matched
   * @param t2 Second tuple to be matched
   * @return True if the filter predicate is satisfied, otherwise false
   * @exception SQLException Thrown otherwise
   */
  public boolean evaluateFilter(Tuple t1, Tuple t2) throws SQLException {
    // An inverse predicate receives its inputs swapped; putting them back keeps the filter's
    // attribute positions on the left and right sides they were built for.
    if (inverse) {
      filterTuple.setLeftTuple(t2);
      filterTuple.setRightTuple(t1);
    } else {
      filterTuple.setLeftTuple(t1);
      filterTuple.setRightTuple(t2);
    }
    return (filterPredicate.evaluate(filterTuple));
  }

  /**
   * The method hasFilterPredicate checks if a filter predicate was defined for the join predicate.
   *
   * @return True if there is a filter predicate, otherwise false
   */
  public boolean hasFilterPredicate() {
    return (filterPredicate != null);
  }

  public boolean isEquiJoin() {
    return false;
  }

  public void setFilterPredicate(SelectionPredicate filterPredicate) {
    this.filterPredicate = filterPredicate;
  }

  public int getHashKeyInput1(Tuple t) throws SQLException {
    // Status 1, as for a null join attribute, marks the tuple as having no usable hash key; the
    // returned 0 is not a real key.
    t.setStatus(Tuple.STATUS_WAS_NULL);
    return 0;
  }

  public int getHashKeyInput2(Tuple t) throws SQLException {
    t.setStatus(Tuple.STATUS_WAS_NULL);
    return 0;
  }

  public String toString() {
    if (filterPredicate == null) {
      return "CROSS PRODUCT";
    } else {
      return filterPredicate.toString();
    }
  }

  public String toString(Relation relation1, Relation relation2) {
    if (filterPredicate == null) {
      return "CROSS PRODUCT";
    } else {
      Relation joined = new Relation(relation1);
      joined.mergeRelation(relation2);
      return filterPredicate.toString(joined);
    }
  }

  public static boolean compare(Object c1, Object c2) throws SQLException {
    // Both values must be non-null, since getClass is called on each. Same-class strings go
    // through Equal.compareStrings, other same-class values but decimals through equals.
    if (c1.getClass() == c2.getClass() && !(c1 instanceof BigDecimal)) {
      if (c1 instanceof String) {
        if (!Equal.compareStrings((String) c1, (String) c2)) {
          return false;
        }
      } else {
        if (!c1.equals(c2)) {
          return false;
        }
      }
    } else if ((c1 instanceof String) || (c2 instanceof String)) {
      if (!c1.toString().equals(c2.toString())) {
        return false;
      }
    } else if ((c1 instanceof Number) && (c2 instanceof Number)) {
      // Mixed numbers and decimals compare by value, fraction included, so Integer 5 matches
      // Long 5 and BigDecimal 5.00 but not Double 5.5, and BigDecimal 0 matches 0.00.
      if (F_Compare.compare(c1, c2) != 0) {
        return false;
      }
    } else {
      throw new SQLException(UnityDriver.i18n.getString("JoinPredicate.ErrorImplicitCast") + c1.getClass() + " , " + c2.getClass());
    }
    return true;
  }

  // this method returns null if unqualified or does not exist; only one
  public static int[] getAttributeLocs(JoinPredicate p, int num) {
    // num 1 selects the first relation's locations and any other value the second.
    // AttrJoinPredicate returns its own array, so changing the result changes the predicate.
    if (p instanceof AttrJoinPredicate) {
      AttrJoinPredicate pr = (AttrJoinPredicate) p;
      if (num == 1) {
        return pr.getAttr1Locs();
      } else {
        return pr.getAttr2Locs();
      }
    } else if (p instanceof IntJoinPredicate) {
      IntJoinPredicate pr = (IntJoinPredicate) p;
      if (num == 1) {
        return new int[]{pr.getAttr1Loc()};
      } else {
        return new int[]{pr.getAttr2Loc()};
      }
    } else if (p instanceof ExprJoinPredicate) {
      // An expression join qualifies only when the chosen expression is a cast of a plain
      // attribute; a lookup failure leaves expr null and yields null.
      ExprJoinPredicate pr = (ExprJoinPredicate) p;
      Expression expr = null;
      try {
        expr = pr.getExpression(num, 0);
      } catch (SQLException e) {
        // don't care
      }
      if (expr instanceof F_Cast) {
        expr = ((F_Cast) expr).getExpression();
        if (expr instanceof ExtractAttribute) {
          int loc = ((ExtractAttribute) expr).getAttributeLoc();
          return new int[]{loc};
        }
      }
      return null;
    } else {
      return null;
    }
  }

  public LQCondNode getQueryNode() {
    return queryNode;
  }

  public void setQueryNode(LQCondNode condNode) {
    queryNode = condNode;
  }
}
