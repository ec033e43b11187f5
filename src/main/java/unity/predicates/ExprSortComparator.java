package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;

/**
 * This class extends SortComparator to allow sorting using expressions
 * rather than attributes.
 */

public class ExprSortComparator extends SortComparator
{
  /** array of sort expressions */
  private Expression[] expressions;

  /**
   * Creates a new comparator instance.
   *
   * @param exp Array of sort expressions.
   * @param sa True if sort order for the corresponding attribute is
   * ascending.
   */
  public ExprSortComparator(Expression[] exp, boolean[] sa)
  {
    // attrLocs stays unset; sa needs an entry per expression. Both overridden methods use only the
    // expressions.
    expressions=exp;
    sortAsc=sa;
    numAttrs=exp.length;
  }

  /**
   * Overrides SortComparator's sqlcompare method to evaluate the
   * expressions and compare the results.
   *
   * @param o1 First tuple.
   * @param o2 Second tuple.
   *
   * @return -1 if o1 is smaller than o2, 1 if o1 is greater than o2,
   * and 0 if o1 is the same as o2.
   *
   * @exception SQLException on failure.
   */
  public int sqlcompare(Object o1, Object o2) throws SQLException
  {
    Tuple t1=(Tuple)o1;
    Tuple t2=(Tuple)o2;
    Comparable c1;
    Comparable c2;
    int val;

    for(int i=0;i<numAttrs;i++)
    {
      // Unlike the attribute comparator, there is no field-count check, and strings use compareTo
      // rather than the ANSI string comparison.
      c1=(Comparable)expressions[i].evaluate(t1);
      c2=(Comparable)expressions[i].evaluate(t2);
      // Two nulls are equal and the next expression decides; a single null sorts first ascending
      // and last descending.
      if(c1 == null || c2 == null)
      {
        if(c1==null && c2==null)
          continue; // if null assume that they are equal
        else
        {
          if (c1==null)
            val=-1;
          else
            val=1;
          if(sortAsc[i]==false)
            val=-1*val;
          return val;
        }
      }
      // Values of unlike types can throw ClassCastException, which compare() does not catch since
      // it is not an SQLException.
      val=c1.compareTo(c2);
      if(sortAsc[i]==true)
      {
        if(val>0)
          return 1;
        else if(val<0)
          return -1;
      }
      else
      {
        if(val<0)
          return 1;
        else if(val>0)
          return -1;
      }
    }
    return 0;
  }

  /**
   * Returns text representation of this sort comparator instance.
   *
   * @return text representation of this sort comparator instance.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    // An empty expression array fails here, because the first entry is read unconditionally.
    sb.append("Expr0");
    if (sortAsc[0])
      sb.append(" ASC");
    else
      sb.append(" DESC");

    for(int i=1; i<expressions.length; i++)
    {
      sb.append(", Expr"+i);
      if(sortAsc[i])
        sb.append(" ASC");
      else
        sb.append(" DESC");
    }
    return sb.toString();
  }

  /**
   * Returns text representation of this sort comparator instance based
   * on the relation that it is applied to.
   *
   * @param relation Relation that this sort comparator is applied to.
   *
   * @return text representation of this sort comparator instance based
   * on the relation that it is applied to.
   */
  public String toString(Relation relation)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append(expressions[0].toString(relation));
    if (sortAsc[0])
      sb.append(" ASC");
    else
      sb.append(" DESC");

    for(int i=1; i<expressions.length; i++)
    {
      sb.append(", "+expressions[i].toString(relation));

      if(sortAsc[i])
        sb.append(" ASC");
      else
        sb.append(" DESC");
    }
    return sb.toString();
  }
}
