package unity.operators;

import java.sql.SQLException;

import unity.engine.Tuple;
import unity.predicates.SelectionPredicate;
import unity.query.LQNode;

/**
 * A Selection operator returns all tuples for which its SelectionPredicate evaluates to true.
 */
public class Selection extends Operator
{
    private static final long serialVersionUID = 1L;
    
    protected SelectionPredicate predicate;
    private Operator input;

    /**
     * <p>Input Relation and output Relation are assumed to be the same.
     */
    public Selection(Operator in, SelectionPredicate p)
    {
        // The output relation is the input's, so tuples pass through unchanged.
        this(in, p, null);
    }

    public Selection(Operator in, SelectionPredicate p, LQNode queryNode)
    {
        super(new Operator[]{in},0);
        this.input = in;
        this.queryNode = queryNode;
        predicate = p;
        setOutputRelation(input.getOutputRelation());
    }

    public void init() throws SQLException
    {
        input.init();
    }

    public boolean next(Tuple result) throws SQLException
    {
        // Rejected rows are skipped inside this loop, so a single call may read many input tuples.
        while (input.next(result))
        {
            if (predicate.evaluate(result))
            {
                incrementRowsOut();
                return true;
            }
        }

        return false;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder(250);
        sb.append("SELECT: ");
        if (predicate!=null)
            sb.append(predicate.toString(outputRelation));

        return sb.toString();
    }

    public SelectionPredicate getPredicate()
    {
        return predicate;
    }

    /**
     * Set this predicate object to a new predicate.  It is up to the calling
     * function to ensure its validity.
     * @param predicate
     */
    public void setPredicate(SelectionPredicate predicate)
    {
        this.predicate = predicate;
    }

    @Override
    public String getName() {
        return "SELECTION";
    }

    @Override
    public String getDescription() {
        return toString();
    }

    @Override
    public double getCost() {
        long tuples1 = input.getRows();
        // Cost is one unit per input row, the same as Projection.
        return tuples1*1.0;
    }
}
