package unity.predicates;

import java.sql.SQLException;
import java.util.Comparator;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.StringFunc;

/**
 * This class allows sorting of tuples based on a provided set of
 * attributes.
 *
 * The sort is done based on the ordered list of the attributes specified,
 * which can be ascending or descending.
 */

public class SortComparator implements Comparator<Object>
{
  /** list of attributes used for sorting */
  protected int[] attrLocs;
  /** list to indicate the sort order for each of the attributes */
  protected boolean[] sortAsc;
  /** number of attributes involved in sorting */
  protected int numAttrs;

  /**
   * Leaves all fields unset for subclasses that fill them, as ExprSortComparator does.
   */
  public SortComparator()
  {
    super();
  }

  /**
   * Creates a new comparator instance.
   *
   * @param idx Array of attributes used for sorting.
   * @param sa Array indicating the order of sort on each attribute.
   */
  public SortComparator(int[] idx, boolean[] sa)
  {
    super();
    attrLocs=idx;
    sortAsc=sa;
    numAttrs=idx.length;
  }

  /**
   * Compares two tuples on the sort attributes.
   *
   * @param o1 First tuple.
   * @param o2 Second tuple.
   *
   * @return result of sqlcompare, or 0 if the comparison fails.
   */

  public int compare(Object o1, Object o2)
  {
    try
    {
      // A failed comparison counts as equal, so the sort continues with those tuples unordered;
      // only SQLException is caught.
      return sqlcompare(o1, o2);
    }
    catch(SQLException se)
    {
      return 0;
    }
  }
  public int sqlcompare(Object o1, Object o2) throws SQLException
  {

    Tuple t1=(Tuple)o1;
    Tuple t2=(Tuple)o2;
    Object obj;
    int val;
    // Tuples with different field counts return 1 before any sort attribute is read.
    if(t1.getNumFields() != t2.getNumFields())
      return 1;
    for(int i=0; i<numAttrs; i++)
    {

      obj=t1.getObject(attrLocs[i]);
      Comparable c1=(Comparable)obj;
      Comparable c2=(Comparable)t2.getObject(attrLocs[i]);
      // Two nulls are equal and the next key decides; otherwise null sorts first ascending and
      // last descending, e.g. null against 5 gives -1 ascending, 1 descending.
      if(c1 == null && c2==null)
        continue; // if null assume that they are equal
      else if(c1 == null || c2 == null)
      {
        if (c1==null)
          val=-1;
        else
          val=1;
        if(sortAsc[i]==false)
          val=-1*val;
        return val;
      }
      else
      {
        // Only the first value's type is checked; if it is a String, both sides are compared
        // through toString.
        if (obj instanceof String) // USE ANSI string comparison
        {
          val=StringFunc.compareStringsANSI(c1.toString(),c2.toString());
        }
        else
        {
          val=c1.compareTo(c2);
        }

        // Results are reduced to -1 or 1 and inverted for descending keys; 0 moves on to the next
        // key.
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
    }
    return 0;
  }

  /**
   * Returns a text representation of this sort comparator instance.
   *
   * @return a text representation of this sort comparator instance.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(100);
    // An empty attribute array fails here, as the first entry is read unconditionally.
    sb.append("Attr: "+attrLocs[0]);
    if (sortAsc[0])
      sb.append(" ASC");
    else
      sb.append(" DESC");

    for(int i=1; i<attrLocs.length; i++)
    {
      sb.append(", Attr: "+attrLocs[i]);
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
    sb.append(relation.getAttribute(attrLocs[0]).getName());
    if (sortAsc[0])
      sb.append(" ASC");
    else
      sb.append(" DESC");

    for(int i=1; i<attrLocs.length; i++)
    {
      sb.append(", "+relation.getAttribute(attrLocs[i]).getName());
      if(sortAsc[i])
        sb.append(" ASC");
      else
        sb.append(" DESC");
    }

    return sb.toString();
  }
}
