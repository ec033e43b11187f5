package unity.operators;

import java.sql.SQLException;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.query.LQNode;

/**
 * A Projection operator applies projection and scalar functions specified in a select list to each tuple.
 * <p>In order to reduce memory consumption, the input tuple is modified and reused. This can only occur
 * because each input tuple will map one-to-one to one output tuple.
 */
public class Projection extends Operator
{
    private static final long serialVersionUID = 1L;

    protected Expression[] expressionList;
    private Operator input;

    /**
     * Constructs a Projection operator using the supplied expression list.
     */
    public Projection(Operator in, Expression[] exprList, Relation outputRelation, LQNode queryNode)
    {
        super(new Operator[]{in},0);
        this.input = in;
        expressionList = exprList;
        this.queryNode = queryNode;

        setOutputRelation(outputRelation);
    }

    /**
     * Constructs a Projection operator using the supplied projection list.
     */
    public Projection(Operator in, ProjectionList plist)
    {
        super(new Operator[]{in},0);
        this.input = in;

        // The attributes start as nulls, and buildExpressionList is expected to fill
        // outputRelation.
        outputRelation = new Relation(new Attribute[plist.getNumAttributes()]);
        expressionList = plist.buildExpressionList(outputRelation);
    }

    public void init() throws SQLException
    {
        input.init();
    }

    public boolean next(Tuple result) throws SQLException
    {
        if (!input.next(result)) return false;

		// A fresh array is needed because the expressions read the input values from result while
		// they are evaluated, so result cannot be overwritten in place.
		Object[] vals = new Object[expressionList.length];

		for (int i = 0; i < expressionList.length; i++)
			if (expressionList[i] != null) vals[i] = expressionList[i].evaluate(result);

		incrementRowsOut();

		result.setValues(vals);
		result.setRelation(outputRelation);
		return true;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(250);
        sb.append("PROJECT: ");
        if (expressionList!=null && input!=null)
        {
            // Assumes at least one expression; an empty list would throw.
            sb.append(expressionList[0].toString(input.getOutputRelation()));
            for (int i=1; i<expressionList.length; i++)
                sb.append(", " + expressionList[i].toString(input.getOutputRelation()));
        }

        return sb.toString();
    }


    @Override
    public String getName() {
        return "PROJECTION";
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public double getCost() {
        long tuples1 = input.getRows();
        // Cost is one unit per input row.
        return tuples1*1.0;
    }
}
