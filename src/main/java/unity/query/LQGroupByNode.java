package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortGrouper;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;

/**
 * <p>The LQGroupByNode represents the GROUP BY attributes in GlobalQuery.</p>
 * <p>It is placed after the WHERE clause but before the SELECT clause.</p>
 */
public class LQGroupByNode extends LQNode {

    private static final long serialVersionUID = 1L;

    /**
     * the fields used for grouping.
     */
    private ArrayList<LQExprNode> groupList;

    /**
     * the aggregation functions to compute.
     */
    private ArrayList<LQExprNode> functionList;

    /**
     * Construct an empty GroupByNode.
     */
    public LQGroupByNode() {
        type = GROUPBY;
        groupList = new ArrayList<>();
        functionList = new ArrayList<>();
    }

    /**
     * Add a new entity to groupby list.
     *
     * @param exprNode the grouping expression
     */
    public void addGroupByExpression(LQExprNode exprNode) {
        groupList.add(exprNode);
    }

    /**
     * Find the aggregate function that is equivalent to func.
     *
     * @param func the aggregate function.
     * @return the aggregate function if there is an equivalent otherwise null.
     */
    public LQExprNode findAggregateFunction(LQExprNode func) {
        String funcStr = func.toString();
        for (int i = 0; i < functionList.size(); i++) {
            LQExprNode en = functionList.get(i);
            if (en.toString().equals(funcStr)) {
                return en;
            }
        }
        return null;
    }

    /**
     * Add a new aggregate function to GroupBy node.
     *
     * @param func the aggregate function
     */
    public void addAggregateFunction(LQExprNode func) {
        functionList.add(func);
    }

    /**
     * Return true if neither group by field nor aggregate function is specified.
     *
     * @return true if the node is empty
     */
    public boolean isEmpty() {
        return groupList.size() == 0 && functionList.size() == 0;
    }

    /**
     * Return true if no group by fields are specified, even if functions are specified.
     *
     * @return true if there are no grouping expressions
     */
    public boolean isEmptyGrouping() {
        return groupList.size() == 0;
    }

    /**
     * Return true if the only aggregate function is COUNT(*).
     *
     * @return true if the only aggregate function is COUNT(*)
     */
    public boolean isOnlyCountStar() {
        // The null check is defensive, since the constructor always creates the list.
        if (functionList == null || functionList.size() == 0) {
            return false;
        }
        if (functionList.size() > 1) {
            return false;
        }
        LQExprNode en = functionList.get(0);
        return en.toString().equals("COUNT(*)");
    }

    /**
     * Validate the input field of a group by statement. The field must appear either in group-by or some aggregate function.
     *
     * @param exprNode the expression to validate
     * @throws SQLException if the field is neither grouped nor aggregated
     */
    public void validateField(LQExprNode exprNode) throws SQLException {
        for (int i = 0; i < groupList.size(); i++) {
            LQExprNode en = groupList.get(i);

            if (en.toString().equals(exprNode.toString())) {
                return;  //exprNode is one of its references
            }

            // An aliased expression (AS_IDENTIFIER) also counts as grouped when its first or second child
            // matches a grouping expression, compared case-insensitively.
            if (exprNode.getType() == AS_IDENTIFIER) {
                String st = exprNode.getChild(0).toString();
                if (st.equalsIgnoreCase(en.toString())) {
                    return;
                }

                st = exprNode.getChild(1).toString();
                if (st.equalsIgnoreCase(en.toString())) {
                    return;
                }
            }


        }

        //compute referenced attributes for the exprNode
        Stack nodeStack = new Stack();
        nodeStack.push(exprNode);
        ArrayList fieldRefs = new ArrayList();

        while (!nodeStack.empty()) {
            //pop node
            LQExprNode en = (LQExprNode) nodeStack.pop();

            // Type 100 nodes are field references, and their content is cast to GQFieldRef below.
            // For type 103 only the first child is walked.
            if (en.getType() == IDENTIFIER) {
                //add to fieldRefs
                fieldRefs.add(en.getContent());
            } else if (en.getType() == AS_IDENTIFIER) {
                //push only the first child
                nodeStack.push(en.getChild(0));
            } else if (en.getType() == SUBQUERY || en.getType() == AGGREGATEFUNCTION) {
                //do nothing, because they are special aggregate function or star
            } else {
                for (int j = 0; j < en.getNumChildren(); j++) {
                    nodeStack.push(en.getChild(j));
                }
            }
        }

        //now check each field reference is contained in groupList
        for (int i = 0; i < fieldRefs.size(); i++) {
            // Every field reference must be grouped; the first one that is not throws.
            GQFieldRef fref = (GQFieldRef) fieldRefs.get(i);
            boolean contain = false;
            for (int j = 0; j < groupList.size(); j++) {
                LQExprNode en = groupList.get(j);
                // Compares by identity, not by name, so the group-by node must hold the same
                // GQFieldRef instance that the expression refers to.
                if (en.getContent() == fref) {
                    contain = true;
                    break;
                }
            }

            if (contain) {
                continue;
            } else {
                throw new java.sql.SQLException("Field: " + fref.getName() + " is not in GROUP BY or aggregate function in a GROUPING query.");
            }
        }

    }

    /**
     * Return true if fn is an aggregation function.
     *
     * @param fn the function name
     * @return true if fn is an aggregation function
     */
    public static boolean isAggregateFunction(String fn) {
        if (fn.equalsIgnoreCase("COUNT")) {
            return true;
        }
        if (fn.equalsIgnoreCase("MAX")) {
            return true;
        }
        if (fn.equalsIgnoreCase("MIN")) {
            return true;
        }
        if (fn.equalsIgnoreCase("AVG")) {
            return true;
        }
        if (fn.equalsIgnoreCase("SUM")) {
            return true;
        }
        if (fn.equalsIgnoreCase("GROUP_CONCAT")) {
            return true;
        }
        if (fn.equalsIgnoreCase("STD")) {
            return true;
        }
        if (fn.equalsIgnoreCase("STDDEV")) {
            return true;
        }
        if (fn.equalsIgnoreCase("VARIANCE")) {
            return true;
        }
        if (fn.equalsIgnoreCase("BIT_AND")) {
            return true;
        }
        if (fn.equalsIgnoreCase("BIT_OR")) {
            return true;
        }
        if (fn.equalsIgnoreCase("BIT_XOR")) {
            return true;
        }

        // check whether there is a class that implementing such functions
        Class clazz = LQExprNode.findClass("A_" + LQExprNode.formatFunctionName(fn));
        // A name outside the built-in list counts as an aggregate only when a class "A_" plus the
        // formatted name exists and extends Aggregate_Function.
        if (clazz != null) {
            try {
                clazz.asSubclass(Aggregate_Function.class);
            } catch (ClassCastException e) {
                return false;
            }
        }
        return clazz != null;
    }

    @Override
    public String generateSQL() {
        // An empty string, not null, is returned when there is no grouping, and toString relies on
        // this when it calls equals.
        if (groupList == null || groupList.size() == 0) {
            return "";
        }

        // After the empty check above, this is always true, so the null branch is never reached.
        if (groupList.size() > 0) {
            String result = groupList.get(0).generateSQL();

            for (int i = 1; i < groupList.size(); i++) {
                LQExprNode child = groupList.get(i);
                result = result + ", " + child.generateSQL();
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Print node in text form for debugging.
     */
    public String toString() {
        String groupByListStr = generateSQL();

        if (groupByListStr.equals("")) {
            groupByListStr = "(no grouping attributes)";
        }

        String functionListStr = "";
        for (int i = 0; i < functionList.size(); i++) {
            LQExprNode en = functionList.get(i);
            functionListStr += en.generateSQL() + " ";
        }

        return "GROUPBY: " + groupByListStr + " Computed functions: " + functionListStr + super.toString();
    }

    @Override
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) throws SQLException {
        // output relation holds the group by fields followed by the aggregate function values
        Attribute[] attr = new Attribute[groupList.size() + functionList.size()];
        Relation inputRelation = children.get(0).getOutputRelation();

        Expression[] exprList = new Expression[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            attr[i] = new Attribute();
            exprList[i] = groupList.get(i).buildExpression(inputRelation, attr[i], gq, sq, null);
        }

        Aggregate_Function[] aggFuncList = new Aggregate_Function[functionList.size()];
        for (int i = 0; i < functionList.size(); i++) {
            attr[i + groupList.size()] = new Attribute();
            // The cast assumes that every entry of functionList builds an Aggregate_Function. Any
            // other expression fails here with ClassCastException.
            aggFuncList[i] = (Aggregate_Function) functionList.get(i).buildExpression(inputRelation, attr[i + groupList.size()], gq, sq, null);
        }

        outputRelation = new Relation(attr);

        SortGrouper grouper;
        // SortGrouper finds groups by scanning adjacent rows, so its input must be sorted on the
        // grouping expressions. The same comparator is passed to both the sort and the grouper so
        // they agree on what counts as equal.
        if (groupList.size() > 0) {
            //sortGroupBy before scanning
            boolean[] ascDesc = new boolean[groupList.size()];
            for (int i = 0; i < groupList.size(); i++) {
                // Every key sorts ascending. The direction does not matter for grouping, only that
                // equal keys end up next to each other.
                ascDesc[i] = true;
            }
            SortComparator sorter = new ExprSortComparator(exprList, ascDesc);

            // Memory budget in bytes handed to MergeSort, about 10 MB.
            int memSizeInBytes = 10000000;
            MergeSort mergeSortOp = new MergeSort(childrenOperators[0], memSizeInBytes, sorter, this);

            grouper = new SortGrouper(mergeSortOp, sorter, exprList, aggFuncList, outputRelation, this);
        } else {
            //no grouping attributes, then we do not need sorting
            grouper = new SortGrouper(childrenOperators[0], null, exprList, aggFuncList, outputRelation, this);
        }

        setOperator(grouper);
        return grouper;
    }

    /**
     * Get the attributes that need to be projected from the input of group by statement.
     *
     * @return the list with the group by field references added
     */
    public ArrayList<Object> getProjectedFields(ArrayList<Object> projectFields) {
        //only group-by expressions that are simple field references are added
        for (int i = 0; i < groupList.size(); i++) {
            LQExprNode child = groupList.get(i);
            // Computed grouping expressions add nothing here. Their fields reach the projection
            // only through other paths.
            if (child.getType() == IDENTIFIER) {
                projectFields.add(child.getContent());
            }
        }
        return projectFields;
    }

    /**
     * Get the all the fields in every functionList expressions.
     *
     * @return the list with the fields required by the aggregate functions added
     */
    public ArrayList<Object> getProjectedFunctionExpr(ArrayList<Object> projectFunctionFields) {
        //get all fields required by the aggregate functions
        for (int i = 0; i < functionList.size(); i++) {
            LQExprNode child = functionList.get(i);
            projectFunctionFields.addAll(child.getRequiredFields());
        }

        return projectFunctionFields;
    }

    public ArrayList<LQExprNode> getExpressions() {
        return groupList;
    }


    public ArrayList<Object> getRequiredFields() {
        ArrayList<Object> fields = new ArrayList<Object>();
        fields = getProjectedFields(fields);
        getProjectedFunctionExpr(fields);
        return fields;
    }


    public int numTuples() {
        if (this.getNumChildren() == 1) {
            // The node is expected to have exactly one child. Any other count yields 0 rows.
            return children.get(0).numTuples();
        } else {
            //should not happen
            return 0;
        }
    }

    public int tupleSize() {
        ArrayList<Object> fields = getRequiredFields();
        int totalSize = 0;
        for (int i = 0; i < fields.size(); i++) {
            // Assumes every required field is a GQFieldRef, including those returned by
            // getRequiredFields of the aggregate expressions.
            GQFieldRef fref = (GQFieldRef) fields.get(i);
            int size = fref.getField().getByteSize();
            totalSize += size;
        }
        return totalSize;
    }

    public ArrayList<LQExprNode> getFunctionList() {
        return functionList;
    }

    public ArrayList<LQExprNode> getGroupList() {
        return groupList;
    }

    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {
        HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(5);
        // If the source database cannot run GROUP BY, the whole node is moved to Unity. The only
        // exception is a lone COUNT over * or over a plain field with no grouping, on a database
        // that supports COUNT_STAR.
        if (DatabaseMapping.isSupported("#GROUPBY#", database, null) != 1) {
            //flag that GQP must be executed in Unity

            //even if just COUNT(*) is requested, if DatabaseMapping has COUNT_STAR disabled for database, then needs unity
            boolean needsUnity = true;
            if (groupList.size() == 0 && functionList.size() == 1) {

                String subtype = functionList.get(0).getContent().toString();

                if (subtype.startsWith("COUNT(") && DatabaseMapping.isSupported("COUNT_STAR", database, null) == 1) {
                    LQExprNode en = functionList.get(0);
                    if (en.toString().contains("COUNT(*") || ((LQExprNode) en.getChild(0)).getType() == IDENTIFIER) {
                        needsUnity = false;
                    }

                }
            }


            if (needsUnity) {
                // This overwrites the node's database field, so a later getDatabase call returns
                // the Unity reference.
                database = GQDatabaseRef.PELVELIN_DBREF;
            }
            refs.add(database);
            return refs;
        }

        for (int i = 0; i < groupList.size(); i++) {
            GQDatabaseRef ref = groupList.get(i).setDatabase(getDatabase(), localExecution);
            if (ref != null) refs.add(ref);
        }

        for (int i = 0; i < functionList.size(); i++) {
            GQDatabaseRef ref = functionList.get(i).setDatabase(getDatabase(), localExecution);
            if (ref != null) refs.add(ref);
        }
        return refs;
    }

    public void computeCost() {
        long inputRows = getChild(0).getRows();
        int inputTupleSize = getChild(0).tupleSize();
        // The cost grows linearly with rows and tuple width. For example, 1000 rows of 200 bytes
        // cost 3*1000*(1+1) = 6000. The row estimate assumes no reduction from grouping.
        cost = 3 * inputRows * (1 + 0.005 * inputTupleSize);
        rows = 1 * inputRows;
    }

}
