package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.AppendOp;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetUnion;
import unity.predicates.SortComparator;

/** This class holds the union node of the query operation tree
 */
public class LQUnionNode extends LQNode
{
    private static final long serialVersionUID = 1L;
    // If true, duplicates kept in result otherwise they are removed.
	private boolean keepDuplicates;
	
	/**
	 * Passing true gives UNION ALL, and false gives a duplicate-removing UNION.
	 */
	public LQUnionNode(boolean duplicates)
	{
		super();
		keepDuplicates = duplicates;
		type = UNION;
	}
	
	// return the SQL representation
	public String generateSQL()
	{
		if (keepDuplicates)
			return "UNION ALL";
		else
			return "UNION";
	}
	
	// return the operator representation
	// assumption is that there are two input relations
	public Operator buildOperator(Operator childrenOperators[], GlobalQuery gq, SubQuery sq)
		throws SQLException
	{
		
		if (keepDuplicates)
		{
			// UNION ALL appends the right input after the left. It takes the left relation as
			// output without type reconciliation.
			outputRelation = childrenOperators[0].getOutputRelation();
			AppendOp op = new AppendOp(childrenOperators[0], childrenOperators[1]);
            op.setQueryNode(this);
			return op;
		}
		else {
			Relation leftRelation = childrenOperators[0].getOutputRelation();
			Relation rightRelation = childrenOperators[1].getOutputRelation();
			Expression leftExpr[] = new Expression[leftRelation.getNumAttributes()];
			Expression rightExpr[] = new Expression[rightRelation.getNumAttributes()];
			boolean typeConvert[] = new boolean[2];

			// Fills leftExpr and rightExpr with conversions. typeConvert[0] and typeConvert[1]
			// report which side needs them.
			outputRelation = Relation.unionCompatible(leftRelation, rightRelation, leftExpr, rightExpr, typeConvert);

		
			// now issue the type conversion functions for each of the non-compatible expressions before
			// doing the union
			if (typeConvert[0]) {
				childrenOperators[0] = new Projection(childrenOperators[0], leftExpr, leftRelation, this);
			}
			if (typeConvert[1])
                childrenOperators[1] = new Projection(childrenOperators[1], rightExpr, rightRelation, this);

			// setup the sorting order to remove duplicates
			boolean ascDesc[] = new boolean[ outputRelation.getNumAttributes() ];
			int locs[] = new int[ ascDesc.length];

			for (int i=0; i<ascDesc.length; i++)
			{
				ascDesc[i] = true; // ascending
				locs[i] = i;
			}
			SortComparator sorter = new SortComparator(locs, ascDesc);

            // Order-by node over the left input, used as the MergeSort sort node.
            LQOrderByNode obn = new LQOrderByNode();
            obn.setDatabase(getDatabase());
            obn.addChild(getChild(0));
            obn.calculateCosts();

            MergeSort mergeSortOpLeft = new MergeSort(childrenOperators[0], getMemorySize(), sorter, obn);

            // Order-by node over the right input, used as the MergeSort sort node.
            obn = new LQOrderByNode();
            obn.setDatabase(getDatabase());
            obn.addChild(getChild(1));
            obn.calculateCosts();
            MergeSort mergeSortOpRight = new MergeSort(childrenOperators[1], getMemorySize(), sorter, obn);

			Operator unionOp = new SetUnion(new Operator[] {mergeSortOpLeft, mergeSortOpRight}, sorter, outputRelation);

            unionOp.setQueryNode(this);
			return unionOp;
		}
	}
	
	// return the String representation
	public String toString()
	{
		StringBuilder buf =  new StringBuilder(50);
		buf.append("UNION ");
		if (keepDuplicates)
			buf.append("ALL ");
		buf.append(super.toString());
		return buf.toString();
	}

    public void computeCost() {
        long inputRows1 = getChild(0).getRows();
        long inputRows2 = getChild(1).getRows();
        // The row count is the sum of both inputs, even when duplicates are later removed.
        cost = (inputRows1 + inputRows2) * PREDICATE_EVALUATE_COST;
        rows = inputRows1 + inputRows2;
    }
}
