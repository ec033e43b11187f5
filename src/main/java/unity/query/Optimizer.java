/*
 * Rewrites the logical query tree of each subquery of a federated query, splits it into pieces
 * that single sources can run, and builds the operator tree and source SQL that execute it.
 * optimize() runs optimizeSubQuery on every subquery, then buildExecutionTree. optimizeSubQuery
 * takes one of two routes. With several database references it runs the cost-based pass
 * (outer-join simplification, replacing cross products with joins, building and solving
 * hypergraphs) and then pushes down multi-table selections; otherwise it runs the heuristic
 * pushdown only. It then calls findLocalQueries, postOptimization and findDistributedJoins.
 * findLocalQueries fills the shared localQueryRootNodes list that postOptimization reads and
 * edits, so it must run first. buildExecTree turns each local query root into a ResultSetScan fed
 * by SQL text from buildSQL.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Stack;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceField;
import unity.jdbc.UnityConnection;
import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.mapping.DatabaseMapping;
import unity.operators.BufferedResultSetScan;
import unity.operators.MemoryManager;
import unity.operators.Operator;
import unity.operators.ResultSetScan;
import unity.predicates.SelectionPredicate;

/**
 * The <code>Optimizer</code> class optimizes the logical query
 * tree using rule-based transformation and search-based
 * cost-based transformation.  Finally, the optimizer generate
 * the execution tree with the optimized logical query tree.
 * For a global query, the optimizer chooses the best query
 * processing strategy for shipping query processing to the
 * underlying sources.
 */
public class Optimizer implements LQTreeConstants {

    /**
     * The query being optimized. Its subqueries are rewritten in place, and its local query list,
     * local-processing flag, tree root and execution tree are set from here.
     */
    private GlobalQuery globalQuery;
    /**
     * Rebuilt from scratch by every findLocalQueries call, so it holds only the roots of the
     * subquery grouped last. postOptimization reads it and may replace entries with the projection
     * nodes it inserts above them.
     */
    private ArrayList<LQNode> localQueryRootNodes;

    /**
     * Passed to setDatabase when grouping, and it forces post-optimization. When true, optimize()
     * does not copy a lone subquery's local queries or local-processing flag to the global query.
     */
    private boolean localExecution = false;
    /**
     * Only used to hand to MemoryManager when the global query needs local processing.
     * basicOptimization leaves it null.
     */
    private UnityStatement statement;

    /**
     * Only stores its arguments; no optimization happens until optimize(), optimizeOne() or one of
     * the public steps is called.
     */
    public Optimizer(GlobalQuery gq, boolean localExecution, UnityStatement statement) {
        globalQuery = gq;
        this.localExecution = localExecution;
        this.statement = statement;
    }

    /**
     * Optmizes the LQ tree of a global query.
     */
    public GlobalQuery optimize() throws SQLException {
        // Subqueries are optimized one after another in list order. Each call overwrites
        // localQueryRootNodes, so nothing from one subquery's grouping carries into the next.
        ArrayList<SubQuery> sqs = globalQuery.getSubQueries();
        for (int i=0; i<sqs.size(); i++) {
            SubQuery sq = sqs.get(i);
            optimizeSubQuery(sq);
        }

        // With exactly one subquery and no forced local execution, the global query adopts that
        // subquery's local queries. It needs local processing only when there is more than one of
        // them; for example, a join across two sources gives two local queries and turns local
        // processing on.
        if (sqs.size() == 1 && !localExecution) {
            globalQuery.setLocalQueries(sqs.get(0).getLocalQueries());
            globalQuery.setLocalProcessing(sqs.get(0).numLocalQueries() > 1);
        }

        if (UnityDriver.DEBUG) {
            System.out.println("\nStarting build execution tree.");
            globalQuery.getLogicalQueryTree().print();
        }

        // Must come after every subquery is grouped, because the execution tree is cut at the
        // local query roots the global query now reports.
        buildExecutionTree();
        // Only the debug printing sits inside the try, so a NullPointerException from walking a
        // partly built execution tree is reported as an SQLException carrying the internal-error
        // message.
        try {
            if (UnityDriver.DEBUG) {
                System.out.println("\n\nExecution tree:\n");
                Operator.printTree(globalQuery.getExecutionTree(), 0);
                System.out.println("\n\n");
            }
        } catch (NullPointerException e) {
            throw new SQLException(UnityDriver.i18n.getString("Optimizer.InternalError")+e.toString());
        }
        return globalQuery;
    }

    /**
     * Pushes down multi-table selections and finds the local queries of each subquery.
     */
    public GlobalQuery optimizeOne() throws SQLException {
        // A lighter pass than optimize(). It runs no cost-based or heuristic rewriting and no
        // distributed-join search, builds no execution tree, and runs postOptimization for every
        // subquery whatever its number of databases. Because postOptimization needs
        // localQueryRootNodes, the order of the three calls below must be kept.
        ArrayList<SubQuery> sqs = globalQuery.getSubQueries();
        for (int i=0; i<sqs.size(); i++) {
            SubQuery sq = sqs.get(i);
            pushMultipleTableSelectsDown(sq);
            findLocalQueries(sq);
            postOptimization(sq);
        }

        return globalQuery;
    }

    /**
     * Optmizes the LQ tree of a subquery.
     */
    public void optimizeSubQuery(SubQuery subQuery) throws SQLException {
        // The cost-based route is taken when the subquery references more than one database. It is
        // also taken when its single database answers 2 to DatabaseMapping.isSupported for
        // "#EQUIJOIN#". Otherwise only heuristicOptimization runs, which needs no table positions
        // or hypergraphs.
        GQDatabaseRef ref = subQuery.getFirstDatabaseRef();

        //use a very simple optimizer when we have at most one database reference,
        //unless the database reports equijoin support level 2
        if (subQuery.getNumDBRef() > 1 ||
                (ref != null &&
                        ref.getDatabase() != null &&
                        DatabaseMapping.isSupported("#EQUIJOIN#", ref, null) == 2)) {
            if (UnityDriver.DEBUG) {
                System.out.println("\n\n------BEGINNING OPTIMIZATION----- Starting tree:\n");
                subQuery.getLogicalQueryTree().print();
                System.out.println("\nStarting cost optimization.");
            }

            // perform  cost-based transformation
            try {
                costOptimization(subQuery);
            } catch (Exception e) {
                // A failing SQLException is wrapped and rethrown. Any other exception is dropped,
                // so the subquery keeps whatever shape cost optimization had reached when it
                // failed, and the pushdown below still runs on that tree.
                if (e instanceof SQLException)
                    throw new SQLException(e);
                else
                    if (UnityDriver.DEBUG) {
                        System.out.println("WARNING: Cost optimization failed.  Executing default plan.");
                    }
            }

            if (UnityDriver.DEBUG) {
                System.out.println("Done cost optimization. Resulting tree:\n");
                subQuery.getLogicalQueryTree().print();
                System.out.println("\nStarting to push down multi-table selections.");
            }

            // push down selections that involve multiple tables
            LQTree.validateTree(subQuery.getLogicalQueryTree().getRoot()); // the join search leaves stale parent links
            pushMultipleTableSelectsDown(subQuery);
            if (UnityDriver.DEBUG) {
                System.out.println("Done pushing down multi-table selections. Resulting tree:\n");
                subQuery.getLogicalQueryTree().print();
            }
        } else {
            // heuristicOptimization also runs inside costOptimization, so on both routes
            // single-table selections are moved next to their tables.
            heuristicOptimization(subQuery);
        }

        // find local queries
        if (UnityDriver.DEBUG) {
            System.out.println("\nStarted grouping.");
        }
        // Runs on both routes and fills localQueryRootNodes, which the post-optimization step
        // below depends on.
        findLocalQueries(subQuery);
        if (UnityDriver.DEBUG) {
            System.out.println("Done grouping.");
            subQuery.getLogicalQueryTree().print();
            System.out.println("Done.");
        }

        // post optimization: adjust the projections of the local queries
        if (subQuery.getNumDBRef() > 1 ||
                localExecution ||
                subQuery.getLogicalQueryTree().getRoot().getDatabase() == GQDatabaseRef.PELVELIN_DBREF) {
            // Post-optimization and the distributed-join search run only when there are several
            // databases, when local execution is forced, or when the root is owned by
            // PELVELIN_DBREF. Otherwise the subquery is left exactly as grouped.
            if (UnityDriver.DEBUG) {
                System.out.println("\nStarted post-optimization.");
            }
            postOptimization(subQuery);
            if (UnityDriver.DEBUG) {
                System.out.println("Finished post-optimization.  Resulting tree:\n");
                subQuery.getLogicalQueryTree().print();

                // find and set filters for distributed joins
                System.out.println("\nSearching for distributed joins.");
            }
            // Comes after postOptimization because it tests join children against the global
            // query's local query roots, which postOptimization may have replaced.
            findDistributedJoins(subQuery);
        }
    }

    /**
     * The two roots are recorded before any rewriting so the end of the method can tell whether
     * the subquery tree was the global tree and whether moving a selection changed its root.
     */
    private void heuristicOptimization(SubQuery subQuery) throws SQLException {
        LQNode rootGlobalQueryTree = globalQuery.getLogicalQueryTree().getRoot();
        LQNode orginalRootSubqueryTree = subQuery.getLogicalQueryTree().getRoot();

        LQTree lqt = subQuery.getLogicalQueryTree();
        // The three lists are filled by one preorder traversal. Join nodes come from
        // lqt.getJoinList instead, and the join list filled by the traversal is thrown away.
        ArrayList<LQProjNode> projectList = new ArrayList<LQProjNode>();
        ArrayList<LQSelNode> selectList = new ArrayList<LQSelNode>();
        ArrayList<LQNode> tableList = new ArrayList<LQNode>();
        ArrayList<LQJoinNode> joinList = lqt.getJoinList();
        findProjectSelect(lqt.getRoot(), projectList, selectList,
                tableList, new ArrayList<LQJoinNode>());

        // push selections down the subquery tree
        for (int i=0; i<selectList.size(); i++) {
            LQSelNode sn = selectList.get(i);
            // For an NPFUNCTION condition, the first child's content is the database name wrapped
            // in one delimiter character at each end. For example, a seven-character value such as
            // 'MyDb1' becomes mydb1 after stripping and lower-casing. It must match a database
            // reference of the subquery, else an SQLException is thrown.
            if (sn.getCondition().getType() == NPFUNCTION) {
                // the first child of the condition names a database;
                // move the selection above the table of that database
                String dbName = sn.getCondition().getChild(0).getContent().toString();
                dbName = dbName.substring(1, dbName.length()-1).toLowerCase();
                GQDatabaseRef dbref = subQuery.getDBRef(dbName);
                if (dbref == null) {
                    throw new SQLException(UnityDriver.i18n.getString("Optimizer.ErrorDBNoTablesOrFields")+dbName);
                }
                GQTableRef gtref = subQuery.getTableRef(dbref);
                LQNode cn = sn.getChild(0);
                LQNode pn = sn.getParent();
                // Detaches the selection by giving its parent the selection's child, then splices
                // it between the table node and that table's parent. removeChild(0) drops the old
                // child before the table is added, so the selection keeps exactly one child.
                pn.replaceChild(sn, cn);
                int loc;
                for (loc = 0; loc<tableList.size(); loc++) {
                    GQTableRef nodeTableRef = (GQTableRef) tableList.get(loc).getContent();
                    if (gtref == nodeTableRef) {
                        break;
                    }
                }
                LQNode tableNode = tableList.get(loc);
                pn = tableNode.getParent();
                pn.replaceChild(tableNode, sn);
                sn.removeChild(0);
                sn.addChild(tableNode);
            } else if (!sn.bHavingCondition) {  // skip the having conditions.
                // The required fields are cast to GQFieldRef. Their tables are collected without
                // repeats, so a condition such as t.a > t.b yields a single table.
                ArrayList<Object> snFieldRefs = sn.getRequiredFields();
                ArrayList<GQTableRef> snTableRefs = new ArrayList<GQTableRef>();
                for (int j=0; j<snFieldRefs.size(); j++) {
                    GQTableRef gtref = ((GQFieldRef) snFieldRefs.get(j)).getTable();
                    if (!snTableRefs.contains(gtref)) {
                        snTableRefs.add(gtref);
                    }
                }

                // A condition that references no field is a constant. It is evaluated once with a
                // null tuple. When it is true the selection is bypassed by putting its child in
                // the parent's first child slot; when false the node is kept so the source still
                // filters every row.
                if (snFieldRefs.size() == 0) {
                    LQCondNode cn = sn.getCondition();
                    SelectionPredicate pred = cn.buildSelectionPredicate(null,
                            globalQuery,
                            subQuery,
                            null);
                    boolean val = pred.evaluate(null);
                    if (val) {
                        LQNode parent = sn.getParent();
                        LQNode child = sn.getChild(0);
                        parent.setChild(0, child);
                    }
                }

                // We can move this selection whose attributes are only from one single table
                // and the underlying outerjoins are <= 1.
                if (snTableRefs.size() == 1 &&
                        !nullSupplied(getTableRef(sn), tableList)) {
                    // Here the condition touches one table, and that table is not under the
                    // null-padded side of an outer join. Moving the selection directly above the
                    // table node therefore keeps the outer join's padded rows intact.
                    GQTableRef attrTableRef = getTableRef(sn);
                    int loc;
                    for (loc = 0; loc < tableList.size(); loc++) {
                        GQTableRef nodeTableRef = (GQTableRef) tableList.get(loc).getContent();
                        if (attrTableRef == nodeTableRef)
                            break;
                    }
                    // The table is located by identity in tableList. When no table node holds it,
                    // the selection is left where it was.
                    if (loc < tableList.size()) {
                        LQNode cn = sn.getChild(0);
                        LQNode pn = sn.getParent();
                        pn.replaceChild(sn, cn);

                        LQNode tableNode = tableList.get(loc);
                        pn = tableNode.getParent();
                        pn.replaceChild(tableNode, sn);
                        sn.removeChild(0);
                        sn.addChild(tableNode);
                    }

					/*
					 * above we focused on moving selection to be on top of table refs
					 * now lets focus on where the selection is equated to another column
					 * via a join.
					 */
                    if (snFieldRefs.size() <= 1) {
                        // With exactly one field, the selection is copied across each equality in
                        // the join conditions. For example, a selection a.x = 5 with a join
                        // condition a.x = b.y adds a new selection b.y = 5 above b's table. Such a
                        // join is flagged so findDistributedJoins skips it.
                        GQFieldRef attrFieldRef = (GQFieldRef) snFieldRefs.get(0);
                        for (int j = 0; j < joinList.size(); j++) {
                            LQJoinNode jn = joinList.get(j);

                            LQNode equatedExprNode = findEquatedFieldInJoinCondition(jn.getCondition(), attrFieldRef);
                            if (equatedExprNode != null) {
                                //the selection field is equated to a field of another table by the join,
                                //so clone the selection onto the equated field
                                LQSelNode newSelNode = new LQSelNode();
                                // The field substitution below rewrites the new node's condition
                                // in place, so it is applied to the clone held by newSelNode.
                                newSelNode.setCondition((LQCondNode) sn.getCondition().clone());
                                replaceFieldInCondition(newSelNode.getCondition(), attrFieldRef, (GQFieldRef) equatedExprNode.getContent());
                                addSelectionNodeAboveTable(newSelNode, tableList);
                                jn.setNoDistributedJoin(true);
                                if (UnityDriver.DEBUG) {
                                    System.out.println("Cloning a selection equated through a join.  " +
                                            "New selection is: " + newSelNode.generateSQL());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after all selections are placed, so ORDER BY and LIMIT move down past the
        // projections that remain.
        pushDownOrderLimit(subQuery);

        // if the subquery tree was the global tree and its root changed, update the global root
        if (rootGlobalQueryTree == orginalRootSubqueryTree &&
                orginalRootSubqueryTree != subQuery.getLogicalQueryTree().getRoot()) {
            // Keeps the global tree pointing at the new top node when the subquery tree was the
            // global tree and a moved selection left its old root behind.
            globalQuery.getLogicalQueryTree().setRoot(subQuery.getLogicalQueryTree().getRoot());
        }
    }

    /**
     * pushDownOrderLimit - order by is allowed to be pushed down
     * if its only child is a project
     */
    public void pushDownOrderLimit(SubQuery subQuery) {
        // One ORDERBY node and one LIMIT node, each located by findNodeType from the root, are
        // pushed. ORDER BY goes first, so the LIMIT search sees the tree after the order node has
        // moved.
        LQTree lqt = subQuery.getLogicalQueryTree();

        // order by node
        LQNode onode = lqt.getRoot().findNodeType(ORDERBY);
        if (onode != null) {
            pushDownOrder((LQOrderByNode) onode, onode.getChild(0), lqt);
        }

        // limit node
        LQNode lnode = lqt.getRoot().findNodeType(LIMIT);
        if (lnode != null) {
            pushDownLimit((LQLimitNode) lnode, lnode.getChild(0), lqt);
        }
    }

    /**
     * pushDown the order by node. An order by can be pushed down only if its child is a
     * Project
     */
    public void pushDownOrder(LQOrderByNode orderByNode, LQNode current, LQTree lqt) {
        // Each step swaps the ORDER BY node with its projection child, moving it one level down,
        // and recurses on its new child. The walk stops at any non-projection node, or at a
        // projection whose first child is a table. For example, ORDERBY over PROJ over SEL becomes
        // PROJ over ORDERBY over SEL, and the walk then stops at SEL.
        if (current == null) {
            return;
        }

        int type = current.getType();
        if (type == PROJECTION) {  // don't base it on select clause/terms
            LQNode child = orderByNode.getChild(); // proj node
            LQNode grandChild = child.getChild(0); // grand child of proj node
            // A projection directly over a table keeps the ORDER BY above it.
            if (grandChild != null && grandChild.getType() == TABLE) {
                return;
            }
            orderByNode.getRequiredFields();
            LQNode.swapParentChild(orderByNode, child, lqt);

            // go deep down
            pushDownOrder(orderByNode, orderByNode.getChild(), lqt);
        }

        return;
    }

    /**
     * pushDown the limit node. a limit can be pushed down only if its child is a
     * Project
     */
    public void pushDownLimit(LQLimitNode limitNode, LQNode current, LQTree lqt) {
        if (current == null) {
            return;
        }

        int type = current.getType();
        if (type == PROJECTION) {  // don't base it on select clause/terms
            LQNode child = limitNode.getChild(); // proj node
            LQNode grandChild = child.getChild(0); // grand child of proj node
            if (grandChild != null && grandChild.getType() == TABLE) {
                return;
            }

            LQNode.swapParentChild(limitNode, child, lqt);

            // go deep down
            pushDownLimit(limitNode, limitNode.getChild(), lqt);
        }

        return;
    }

    /**
     * Depth-first search for an expression node whose content is the very same GQFieldRef object.
     * When that node's parent is an "=" node, the other operand is returned. The first match in
     * child order wins, and null means no equality found.
     */
    private LQNode findEquatedFieldInJoinCondition(LQNode root, GQFieldRef fieldRef) {
        if (root == null)
            return null;
        if (root instanceof LQExprNode && root.getContent() == fieldRef) {
            LQNode parentNode = root.getParent();
            if (parentNode != null && parentNode.getContent().equals("=")) {
                //return the other side of the equality
                if (parentNode.getChild(0) == root)
                    return parentNode.getChild(1);
                return parentNode.getChild(0);
            }
        }

        // The descent stops below a NOT, so an equality under a negation is never reported as
        // equating two fields.
        if (root.getType() == NOT)
            return null;

        for (int i = 0; i < root.getNumChildren(); i++) {
            LQNode retVal = findEquatedFieldInJoinCondition(root.getChild(i), fieldRef);
            if (retVal != null)
                return retVal;
        }

        return null;
    }

    /**
     * Replaces, throughout the subtree, every expression node whose content is identical to
     * oldField. It edits nodes in place and returns nothing.
     */
    private void replaceFieldInCondition(LQNode root, GQFieldRef oldField, GQFieldRef newField) {
        if (root == null)
            return;
        if (root instanceof LQExprNode && (root.getContent() == oldField)) {
            //we have hit a field referencing the table we are cloning down
            //to a newly equated table
            root.setContent(newField);
        }
        for (int i = 0; i < root.getNumChildren(); i++)
            replaceFieldInCondition(root.getChild(i), oldField, newField);
    }

    //	Cost optimization algorithm, which involves LQT simplification,
    //	hypergraph construction, and join ordering.
    private void costOptimization(SubQuery subQuery) throws SQLException {
        // The six lists are filled once from the subquery tree and then shared by the phases
        // below: outer-join simplification, turning selections into joins, finding roots, and
        // building the hypergraphs.
        LQNode root = subQuery.getLogicalQueryTree().getRoot();

        //data structures for LQT simplification, complex join finding
        ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();
        ArrayList<GQTableRef> tableList = new ArrayList<GQTableRef>();
        ArrayList<LQSelNode> selList = new ArrayList<LQSelNode>();
        ArrayList<LQProductNode> prodList = new ArrayList<LQProductNode>();
        ArrayList<LQSelNode> complexSelList = new ArrayList<LQSelNode>();
        ArrayList<LQNode> rootList = new ArrayList<LQNode>();

        int numProds;
        boolean replacedCrossProduct;
		
		/*
		 * We want to transform the given logical query tree by:
		 *   (1) determining where outer joins can be reduced
		 *   (2) determining where complex joins in the form of select
		 *       nodes can be transformed to join nodes
		 *   (3) finding all "roots" from which we will build our hypergraphs
		 */

        // populate "data structures for LQT simplification"
        findTableSelJoinProd(subQuery.getLogicalQueryTree().getRoot(),
                tableList, selList, joinList, prodList);
        // Counts cross products that are not yet replaced. It is decremented on each replacement,
        // and whether it reaches zero decides how hypergraph roots are found.
        numProds = prodList.size();

        // calculate left and right tables of joins,
        // necessary for outer join simplification
        if (subQuery.getOuterJoins() > 0 || numProds > 0) {
            // Table positions are the bit indexes used by findCondTables and calcLRTables in their
            // non-HG mode. For example, tables A, B, C found in that order get bits 0, 1 and 2.
            for (int i = 0; i < tableList.size(); i++)
                tableList.get(i).setPosition(i);
            calcLRTables(subQuery.getLogicalQueryTree().getRoot(),
                    tableList.size(), false);
        }

        // nullRejected starts empty at the root, meaning no table is yet known to have its
        // null-padded rows rejected.
        if (subQuery.getOuterJoins() > 0) {
            BitSet nullRejected = new BitSet(tableList.size());
            simplifyOuterJoins(root, nullRejected, tableList.size());
        }

		//find select nodes that can be transformed to join nodes,
		//including nested join conditions (complex join conditions)
        ArrayList<LQSelNode>[] hgComplexLists;
        // Only equality selections whose two sides reference non-empty, disjoint table sets are
        // join candidates. Each is matched against unreplaced cross products, trying both
        // orientations of the product's sides.
        if (numProds > 0) { //find cross products that can be replaced
            //with joins
            for (int i = 0; i < selList.size(); i++) {
                LQSelNode sel = selList.get(i);
                if (sel.getCondition().getContent().equals("=")) {
                    BitSet leftTables = new BitSet(tableList.size());
                    BitSet rightTables = new BitSet(tableList.size());
                    findCondTables(sel.getCondition().getChild(0),
                            leftTables, false);
                    findCondTables(sel.getCondition().getChild(1),
                            rightTables, false);
                    sel.setLeftTables(leftTables);
                    sel.setRightTables(rightTables);
                    // Example of the matching below: a product with left {0} and right {1,2}, and
                    // a selection A.x = B.y with left {0} and right {1}. Then {0} and {0} is {0},
                    // which matches, and {1,2} and {1} is {1}, which also matches, so the product
                    // is replaced.
                    if (leftTables.cardinality() > 0 &&
                            rightTables.cardinality() > 0 &&
                            !leftTables.intersects(rightTables)) {
                        replacedCrossProduct = false;
                        for (int j = 0; j < prodList.size(); j++) {
                            LQProductNode prod = prodList.get(j);
                            if (!prod.isReplaced()) {
                                BitSet left = null;
                                BitSet right = null;
                                // Orientation is chosen by overlap. If the product's left side
                                // shares a table with the condition's left side they are compared
                                // as given; otherwise the product's sides are swapped before the
                                // subset tests.
                                if (prod.getLeftTables().intersects(leftTables)) {
                                    left = (BitSet) prod.getLeftTables().clone();
                                    right = (BitSet) prod.getRightTables().clone();
                                } else {
                                    left = (BitSet) prod.getRightTables().clone();
                                    right = (BitSet) prod.getLeftTables().clone();
                                }
                                left.and(leftTables);
                                if (left.equals(leftTables)) {
                                    right.and(rightTables);
                                    if (right.equals(rightTables)) {
                                        // The new complex join takes over the product's two
                                        // children, its table sides and its slot in the parent.
                                        // The selection records the join through setComplexJoin,
                                        // which is how the later loop knows to splice that
                                        // selection out of the tree.
                                        prod.replace();
                                        numProds--;
                                        LQJoinNode jn = new LQJoinNode();
                                        jn.setLeftTables(prod.getLeftTables());
                                        jn.setRightTables(prod.getRightTables());
                                        jn.setCondition(sel.getCondition());
                                        jn.setComplex();
                                        sel.setComplexJoin(jn);
                                        jn.setParent(prod.getParent());
                                        jn.addChild(prod.getChild(0));
                                        jn.addChild(prod.getChild(1));
                                        if (jn.getParent() != null) {
                                            if (jn.getParent().getChild(0) == prod)
                                                jn.getParent().setChild(0, jn);
                                            else
                                                jn.getParent().setChild(1, jn);
                                        }
                                        replacedCrossProduct = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // An eligible equality that fits no cross product is kept as a complex
                        // selection and later handed to a hypergraph as a hyperedge.
                        if (!replacedCrossProduct)
                            complexSelList.add(sel);
                    }
                }
            }
            // prodList is in preorder, so get(0) is the first cross product reached from the root.
            // When every product was replaced, the walk follows first children down to the first
            // JOIN and uses it as the single root.
            if (numProds > 0)
                findHGRoots(prodList.get(0), rootList, false);
            else { //add the(single) LQT root to the root list
                LQNode current;
                for (current = root; current.getType() != JOIN;
                     current = current.getChild(0)) ;
                rootList.add(current);
            }
            // One selection list per root. Each complex selection goes to the first JOIN root
            // whose below-tables contain all of its tables; for example, below-tables {0,1,2}
            // contain selection tables {0,2}. A selection that fits no JOIN root is not given to
            // any hypergraph.
            hgComplexLists = (ArrayList<LQSelNode>[])
                    new ArrayList[rootList.size()];
            for (int i = 0; i < hgComplexLists.length; i++)
                hgComplexLists[i] = new ArrayList<LQSelNode>();
            for (int i = 0; i < complexSelList.size(); i++) {
                LQSelNode sel = complexSelList.get(i);
                BitSet tables = (BitSet) sel.getLeftTables().clone();
                tables.or(sel.getRightTables());
                for (int j = 0; j < rootList.size(); j++) {
                    if (rootList.get(j).getType() == JOIN) {
                        BitSet rootTables =
                                (BitSet) ((LQJoinNode) rootList.get(j)).getBelowTables().clone();
                        rootTables.and(tables);
                        if (rootTables.equals(tables)) {
                            hgComplexLists[j].add(sel);
                            break;
                        }
                    }
                }
            }
        } else { //find complex join conditions for single hypergraph
            // With no cross products there is one hypergraph. Every equality selection over two
            // disjoint, non-empty table sets becomes a complex selection for it.
            for (int i = 0; i < selList.size(); i++) {
                LQSelNode sel = selList.get(i);
                if (sel.getCondition().getContent().equals("=")) {
                    BitSet leftTables = new BitSet(tableList.size());
                    BitSet rightTables = new BitSet(tableList.size());
                    findCondTables(sel.getCondition().getChild(0),
                            leftTables, false);
                    findCondTables(sel.getCondition().getChild(1),
                            rightTables, false);
                    sel.setLeftTables(leftTables);
                    sel.setRightTables(rightTables);
                    if (leftTables.cardinality() > 0 &&
                            rightTables.cardinality() > 0 &&
                            !leftTables.intersects(rightTables))
                        complexSelList.add(sel);
                }
            }
            hgComplexLists = (ArrayList<LQSelNode>[])
                    new ArrayList[1];
            hgComplexLists[0] = complexSelList;
            // The root is the first join in preorder. With no join, rootList stays empty, no
            // hypergraph is built, and the tree-replacement step is skipped.
            if (joinList.size() >= 1)
                rootList.add(joinList.get(0));
        }

		/*
		 * now that we have properly cleansed the Logical Query Tree
		 * lets go ahead and build the hypergraphs!
		 */

		//determine which joins are complex.  may have been already determined
		//within if..else clauses above
        for (int i = 0; i < joinList.size(); i++) {
            LQJoinNode jn = joinList.get(i);
            if (jn.isComplex())
                jn.setComplex();
        }

        //build hypergraphs given roots
        HyperGraph[] hyperGraphs = new HyperGraph[rootList.size()];
        for (int i = 0; i < rootList.size(); i++)
            hyperGraphs[i] = buildHyperGraph(rootList.get(i),
                    hgComplexLists[i]);

        if (UnityDriver.DEBUG) {
            System.out.println("\n\n Done LQT simplification. Resulting tree:\n");
            subQuery.getLogicalQueryTree().print();
            System.out.println("\nStarting heuristic optimization.");
        }

        //do some heuristic optimization
        heuristicOptimization(subQuery);

        if (UnityDriver.DEBUG) {
            System.out.println("Done heuristic optimization.  Resulting tree:\n");
            subQuery.getLogicalQueryTree().print();
            System.out.println("Resuming cost optimization. ");
        }

        //now "solve" the hypergraphs
        LQNode[] plans = new LQNode[hyperGraphs.length];
        for (int i = 0; i < hyperGraphs.length; i++) {
            plans[i] = hyperGraphs[i].solve();
        }

        if (rootList.size() > 0) {
            if (hyperGraphs[0].getRoot().getParent() == null)
                subQuery.getLogicalQueryTree().setRoot(plans[0]);

            //now remove the selection nodes with complex joins
            //from the main logical query tree
            for (int i = 0; i < selList.size(); i++) {
                LQSelNode sel = selList.get(i);
                if (sel.getComplexJoin() != null) {
                    LQNode child = sel.getChild(0);
                    child.setParent(sel.getParent());
                    if (sel.getParent() != null)
                        sel.getParent().setChild(0, child);
                }
            }
        }
    }

    //methods used in cost-based optimization
    private void splitAndCondition(LQCondNode cond, ArrayList<LQJoinNode> splitJoins) {
        // Flattens a tree of AND nodes into its conjuncts in left-to-right order. Each conjunct is
        // wrapped in a new join node with two null children, so it has the same child slots as a
        // real join. For example, (a AND b) AND c yields three joins with conditions a, b and c.
        // Both children must be LQCondNode.
        LQCondNode left = (LQCondNode) cond.getChild(0);
        LQCondNode right = (LQCondNode) cond.getChild(1);
        if (left.getType() == AND)
            splitAndCondition(left, splitJoins);
        else {
            LQJoinNode jn = new LQJoinNode();
            jn.addChild(null);
            jn.addChild(null);
            jn.setCondition(left);
            splitJoins.add(jn);
        }
        if (right.getType() == AND)
            splitAndCondition(right, splitJoins);
        else {
            LQJoinNode jn = new LQJoinNode();
            jn.addChild(null);
            jn.addChild(null);
            jn.setCondition(right);
            splitJoins.add(jn);
        }
    }

    /**
     * Top-down pass. nullRejected holds the positions of tables whose null-padded rows a predicate
     * above would filter out. Each child receives its own clone, so what one subtree learns never
     * leaks into its sibling.
     */
    private void simplifyOuterJoins(LQNode node,
                                    BitSet nullRejected,
                                    int size) {
        // A selection adds every table its condition rejects nulls for, as computed by
        // condNullRejects.
        if (node instanceof LQSelNode) {
            nullRejected.or(condNullRejects(
                            ((LQSelNode) node).getCondition(),
                    size));
        } else if (node instanceof LQJoinNode) {
            // The join's sides are first cut down to the tables its own condition references, so
            // only those can turn an outer join into an inner one.
            LQJoinNode jn = (LQJoinNode) node;
            BitSet left = (BitSet) jn.getLeftTables().clone();
            BitSet right = (BitSet) jn.getRightTables().clone();
            BitSet predTables = new BitSet(size);
            findCondTables(jn.getCondition(), predTables, false);
            left.and(predTables);
            right.and(predTables);
            // Example: a selection B.z > 1 above a left outer join of A and B on A.x = B.y puts B
            // in nullRejected. The join's right side restricted to its condition is {B}, which
            // intersects, so the left outer join becomes an inner join.
            if (jn.isLeftOuterJoin() && right.intersects(nullRejected))
                jn.setLeftOuterJoin(false);
            if (jn.isRightOuterJoin() && left.intersects(nullRejected))
                jn.setRightOuterJoin(false);
            if (!jn.isLeftOuterJoin())
                nullRejected.or(left);
            if (!jn.isRightOuterJoin())
                nullRejected.or(right);
        }

        // Recursion stops where getChild returns null, and leaves pass nothing further down.
        if (node.getChild(0) != null)
            simplifyOuterJoins(node.getChild(0),
                    (BitSet) nullRejected.clone(), size);
        if (node.getChild(1) != null)
            simplifyOuterJoins(node.getChild(1),
                    (BitSet) nullRejected.clone(), size);
    }

    /**
     * Returns the tables for which the condition can only be true on non-null values. AND takes
     * the union and OR the intersection: A.x = 1 AND B.y = 2 gives {A,B}, while A.x = 1 OR B.y = 2
     * gives the empty set.
     */
    private BitSet condNullRejects(LQCondNode cond, int size) {
        BitSet nullRejected = new BitSet(size);
        if (cond.getType() == AND) {
            nullRejected = condNullRejects((LQCondNode) cond.getChild(0), size);
            nullRejected.or(condNullRejects((LQCondNode) cond.getChild(1), size));
        } else if (cond.getType() == OR) {
            nullRejected = condNullRejects((LQCondNode) cond.getChild(0), size);
            nullRejected.and(condNullRejects((LQCondNode) cond.getChild(1), size));
        } else if (cond.getContent().equals("IS")) {
            if (cond.getChild(0).getContent().equals("NULL") ||
                    cond.getChild(1).getContent().equals("NULL"))
                return nullRejected;
        } else
            findCondTables(cond, nullRejected, false);
        return nullRejected;
    }

    /**
     * Finds the roots of separate hypergraphs. isDependent is true below a complex join. A
     * dependent node is only marked as a root candidate; an independent one is added to rootList.
     * The return value reports whether the subtree can be absorbed into a complex join above it.
     */
    private boolean findHGRoots(LQNode current,
                                ArrayList<LQNode> rootList,
                                boolean isDependent) {
        // A plain join is absorbed as a whole. A complex join is absorbed only when both of its
        // children are; otherwise it is split into the roots found beneath it.
        if (current.getType() == JOIN) {
            if (((LQJoinNode) current).isComplexJoin) {
                if (findHGRoots(current.getChild(0),
                        rootList, true)) {
                    if (findHGRoots(current.getChild(1),
                            rootList, true)) {
                        if (isDependent)
                            current.setHGRootCandidate();
                        else
                            rootList.add(current);
                        return true;
                    } else {
                        // The left side could be absorbed but the right could not, so the topmost
                        // candidates already marked in the left subtree are promoted to roots.
                        findHighestRootCandidates(current.getChild(0), rootList);
                        return false;
                    }
                } else {
                    findHGRoots(current.getChild(1), rootList, false);
                    return false;
                }
            } else {
                if (isDependent)
                    current.setHGRootCandidate();
                else
                    rootList.add(current);
                return true;
            }
        } else if (current.getType() == CROSSPRODUCT) {
            findHGRoots(current.getChild(0), rootList, false);
            findHGRoots(current.getChild(1), rootList, false);
            return false;
        } else {
            if (isDependent)
                current.setHGRootCandidate();
            else
                rootList.add(current);
            return false;
        }
    }

    /**
     * Descends through join nodes and adds the first marked candidate on each path, so candidates
     * beneath an added one are not added. A non-join node that is not a candidate ends its path
     * without adding anything.
     */
    private void findHighestRootCandidates(LQNode current,
                                           ArrayList<LQNode> rootList) {
        if (current.isHGRootCandidate)
            rootList.add(current);
        else if (current.getType() == JOIN) {
            findHighestRootCandidates(current.getChild(0), rootList);
            findHighestRootCandidates(current.getChild(1), rootList);
        }
    }

    /**
     * Collects the tables and joins under root and inserts one HGNode per table in preorder. Later
     * calls that pass true read positions through each table's HGNode, so nodes must be inserted
     * before any such call. Edge indexes are positions in joinList.
     */
    private HyperGraph buildHyperGraph(LQNode root, ArrayList<LQSelNode> selList) {
        //data structures for hypergraph construction
        ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();
        ArrayList<GQTableRef> tableList = new ArrayList<GQTableRef>();
        ArrayList<LQSelNode> unusedSelList = new ArrayList<LQSelNode>();
        ArrayList<LQProductNode> prodList = new ArrayList<LQProductNode>();
        findTableSelJoinProd(root, tableList, unusedSelList,
                joinList, prodList);

        //build vertices and hyperedge lists
        HyperGraph hg = new HyperGraph(tableList.size(), joinList, root);
        for (int i = 0; i < tableList.size(); i++)
            hg.insert(new HGNode(tableList.get(i), tableList.size()));

        // size is captured before complex selections are appended, so this loop only handles joins
        // that were in the tree.
        int size = joinList.size();
        for (int i = 0; i < size; i++) {
            LQCondNode cond = joinList.get(i).getCondition();
            if (cond.getType() == AND && !joinList.get(i).isComplexJoin) { // a part that is no edge would be lost
                ArrayList<LQJoinNode> splitJoins = new ArrayList<LQJoinNode>();
                splitAndCondition(cond, splitJoins);
                joinList.get(i).setSplitJoins(splitJoins);
            } else if (joinList.get(i).isComplexJoin) {
                // A complex join's condition is split into the tables of its left operand and of
                // its right operand. These become the two ends of its hyperedge.
                BitSet left = new BitSet(tableList.size());
                BitSet right = new BitSet(tableList.size());
                findCondTables(cond.getChild(0), left, true);
                findCondTables(cond.getChild(1), right, true);
                joinList.get(i).setLRTablesTES(left, right);
            }
        }
        // Recomputed in HG-position mode. Split conjuncts receive their join's sides here, which
        // calcTES relies on.
        calcLRTables(root, tableList.size(), true);

        // Each complex selection becomes an extra join appended to joinList, so its index is its
        // edge id. Its sides are copied from root, which is always a JOIN here because selections
        // are only handed to JOIN roots. It is also flagged as possibly conflicting.
        for (int i = 0; i < selList.size(); i++) {
            LQSelNode sel = selList.get(i);
            LQJoinNode jn = new LQJoinNode();
            jn.setCondition(sel.getCondition());
            joinList.add(jn);
            sel.setComplexJoin(jn);
            BitSet leftTables = new BitSet(tableList.size());
            BitSet rightTables = new BitSet(tableList.size());
            findCondTables(sel.getCondition().getChild(0),
                    leftTables, true);
            findCondTables(sel.getCondition().getChild(1),
                    rightTables, true);
            jn.setLRTablesTES(leftTables, rightTables);
            jn.setLeftTables(((LQJoinNode) root).getLeftTables());
            jn.setRightTables(((LQJoinNode) root).getRightTables());
            jn.setComplex();
            jn.setMayConflict(true);
        }

        // With outer joins, each join's reach is its TES computed by calcTES, not just its
        // condition tables, so reordering cannot move a join past an outer join it depends on.
        if (containsOuterJoins(joinList)) {
            calcTES(root, selList, tableList.size());
            hg.updateJoins();
            for (int i = 0; i < joinList.size(); i++) {
                LQJoinNode jn = joinList.get(i);
                // With outer joins present, a complex join whose extended table set (TES) exceeds
                // its own tables becomes a hyperedge over the TES on each of its sides, and the
                // graph is marked not fully connected.
                if (jn.isComplexJoin &&
                        !jn.getTES().equals(jn.getRequiredTables())) {
                    if (jn.getTES().equals(jn.getRequiredTables())) {
                        jn.getSelNode().setComplexJoin(null);
                        joinList.set(i, null);
                    } else {
                        BitSet left = (BitSet) jn.getLeftTables().clone();
                        left.and(jn.getTES());
                        BitSet right = (BitSet) jn.getRightTables().clone();
                        right.and(jn.getTES());
                        // a selection's join has the sides of the root; when its TES lies on one
                        // of them, the TES less the right condition tables is the left side
                        if (left.isEmpty() || right.isEmpty()) {
                            left = (BitSet) jn.getTES().clone();
                            left.andNot(jn.getRCondTables());
                            right = jn.getRCondTables();
                        }
                        hg.addHyperEdge(new HGHyperEdge(left, right, i));
                        hg.setAllConnected(false);
                    }
                } else {
                    // Each side of a non-complex join is cut down to its TES. For example, left
                    // {0} and right {1,2} with TES {0,1} give {0} and {1}, which becomes a plain
                    // edge between nodes 0 and 1. Wider sides become a hyperedge marked as
                    // connected on both ends.
                    BitSet left = (BitSet) jn.getLeftTables().clone();
                    left.and(jn.getTES());
                    BitSet right = (BitSet) jn.getRightTables().clone();
                    right.and(jn.getTES());
                    if (left.cardinality() <= 1 && right.cardinality() <= 1) {
                        HGNode leftNode = hg.getNodeAt(left.nextSetBit(0));
                        HGNode rightNode = hg.getNodeAt(right.nextSetBit(0));
                        hg.addEdge(leftNode, rightNode, i);
                    } else {
                        HGHyperEdge edge2 = new HGHyperEdge(left, right, i);
                        edge2.setLeftConnected();
                        edge2.setRightConnected();
                        hg.addHyperEdge(edge2);
                    }
                }
            }
        } else {
            // Without outer joins, complex joins become hyperedges over their condition tables.
            // Complex selections also make the graph not fully connected.
            if (selList.size() > 0)
                hg.setAllConnected(false);
            hg.updateJoins();
            for (int i = 0; i < joinList.size(); i++) {
                if (joinList.get(i).isComplexJoin)
                    hg.addHyperEdge(new HGHyperEdge(
                            joinList.get(i).getLCondTables(),
                            joinList.get(i).getRCondTables(), i));
                else {
                    //only add an edge when both children of the
                    //condition are field refs
                    LQCondNode cond = joinList.get(i).getCondition();
                    // An edge is added only when both operands are plain field references. A
                    // comparison against a constant or an expression yields no edge.
                    Object objLeft = cond.getChild(0).getContent();
                    Object objRight = cond.getChild(1).getContent();

                    if (objLeft instanceof GQFieldRef &&
                            objRight instanceof GQFieldRef) {

                        HGNode left = ((GQFieldRef)
                                cond.getChild(0).getContent()).
                                getTable().getHGNode();
                        HGNode right = ((GQFieldRef)
                                cond.getChild(1).getContent()).
                                getTable().getHGNode();
                        hg.addEdge(left, right, i);
                    }
                }
            }
        }
        // These three passes run after every edge and hyperedge has been added.
        hg.findAndRemoveUnconnectedHypEdges();
        hg.removeConflictingHyperEdges();
        hg.updateComplexJoins();

        return hg;
    }

    /**
     * Stops at the first outer join; an empty list returns false.
     */
    private boolean containsOuterJoins(ArrayList<LQJoinNode> joinList) {
        for (int i = 0; i < joinList.size(); i++)
            if (joinList.get(i).isOuterJoin())
                return true;
        return false;
    }

    /**
     * Bottom-up. It returns the joins found in the subtree, including the complex joins carried by
     * selections. A join's TES starts as its own condition tables, or the union of its split
     * conjuncts' tables. It grows by the TES of each join below that conflicts with it, when the
     * tables collected by lrTables overlap the join's condition tables.
     */
    private ArrayList<LQJoinNode> calcTES(LQNode node,
                                          ArrayList<LQSelNode> selList,
                                          int size) {
        ArrayList<LQJoinNode> stoLeft = new ArrayList<LQJoinNode>();
        ArrayList<LQJoinNode> stoRight = new ArrayList<LQJoinNode>();
        // Recursive calls pass null for selList, so complex selections are only widened while the
        // top node is processed.
        if (node.getChild(0) != null)
            stoLeft = calcTES(node.getChild(0), null, size);
        if (node.getChild(1) != null)
            stoRight = calcTES(node.getChild(1), null, size);
        LQJoinNode jn = null;
        ArrayList<LQJoinNode> splitList = null;
        BitSet tes = new BitSet(size);
        // For a join with split conjuncts, each conjunct stores its own required tables. The
        // join's TES starts as their union and is stored as a copy, so the local tes keeps the
        // condition tables for the overlap tests below.
        if (node instanceof LQJoinNode) {
            jn = (LQJoinNode) node;
            splitList = jn.getSplitJoins();
            if (splitList == null)
                findCondTables(jn.getCondition(), tes, true);
            else {
                BitSet splitTES = new BitSet(size);
                for (int i = 0; i < splitList.size(); i++) {
                    findCondTables(splitList.get(i).getCondition(),
                            splitTES, true);
                    splitList.get(i).setReqTablesTES(splitTES);
                    tes.or(splitTES);
                    splitTES = new BitSet(size);
                }
            }
            jn.setReqTablesTES((BitSet) tes.clone());
        } else if (node instanceof LQSelNode) {
            jn = ((LQSelNode) node).getComplexJoin();
            if (jn != null)
                tes = (BitSet) jn.getTES().clone();
        }
        LQNode left = node.getChild(0);
        LQNode right = node.getChild(1);
        if (left != null) {
            if (left instanceof LQJoinNode)
                stoLeft.add((LQJoinNode) left);
            else if (left instanceof LQSelNode) {
                LQJoinNode cjn = ((LQSelNode) left).getComplexJoin();
                if (cjn != null)
                    stoLeft.add(cjn);
            }
        }
        if (right != null) {
            if (right instanceof LQJoinNode)
                stoRight.add((LQJoinNode) right);
            else if (right instanceof LQSelNode) {
                LQJoinNode cjn = ((LQSelNode) right).getComplexJoin();
                if (cjn != null)
                    stoRight.add(cjn);
            }
        }
        // Left-side joins are tested as isOuterConflict(lower, this), right-side ones as
        // isOuterConflict(this, lower). The argument order matters because the test is not
        // symmetric.
        if (jn != null) {
            LQJoinNode jn2;
            for (int i = 0; i < stoLeft.size(); i++) {
                jn2 = stoLeft.get(i);
                if (isOuterConflict(jn2, jn)) {
                    BitSet pathTables = new BitSet(size);
                    lrTables(jn, jn2, pathTables, 0);
                    // Widening carries into split conjuncts and complex selections whose required
                    // tables touch the collected tables, so their hyperedges widen with the join.
                    if (tes.intersects(pathTables)) {
                        jn.addTES(jn2.getTES());
                        if (splitList != null) {
                            for (int j = 0; j < splitList.size(); j++) {
                                LQJoinNode sjn = splitList.get(j);
                                if (sjn.getRequiredTables().intersects(pathTables))
                                    sjn.addTES(jn2.getTES());
                            }
                        }
                        if (selList != null) {
                            for (int j = 0; j < selList.size(); j++) {
                                LQJoinNode cjn = selList.get(j).getComplexJoin();
                                if (cjn.getRequiredTables().intersects(pathTables))
                                    cjn.addTES(jn2.getTES());
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < stoRight.size(); i++) {
                jn2 = stoRight.get(i);
                stoLeft.add(jn2);
                if (isOuterConflict(jn, jn2)) {
                    BitSet pathTables = new BitSet(size);
                    lrTables(jn, jn2, pathTables, 1);
                    if (tes.intersects(pathTables)) {
                        jn.addTES(jn2.getTES());
                        if (splitList != null) {
                            for (int j = 0; j < splitList.size(); j++) {
                                LQJoinNode sjn = splitList.get(j);
                                if (sjn.getRequiredTables().intersects(pathTables))
                                    sjn.addTES(jn2.getTES());
                            }
                        }
                        if (selList != null) {
                            for (int j = 0; j < selList.size(); j++) {
                                LQJoinNode cjn = selList.get(j).getComplexJoin();
                                if (cjn.getRequiredTables().intersects(pathTables))
                                    cjn.addTES(jn2.getTES());
                            }
                        }
                    }
                }
            }
        }
        // The right-side joins are appended to the returned list so ancestors see every join in
        // both subtrees.
        for (int i = 0; i < stoRight.size(); i++)
            stoLeft.add(stoRight.get(i));
        return stoLeft;
    }

    /**
     * Postorder. Returns the bit set of tables under the node and stores each join's left and
     * right sets from its children; split conjuncts share their join's sides. For example, a join
     * of A (bit 0) with a join of B (bit 1) and C (bit 2) gets left {0} and right {1,2}.
     */
    private BitSet calcLRTables(LQNode node, int size, boolean posFromHGNode) {
        BitSet left = new BitSet(size);
        BitSet right = new BitSet(size);
        BitSet tables = new BitSet(size);
        if (node.getChild(0) != null)
            left = calcLRTables(node.getChild(0), size, posFromHGNode);
        if (node.getChild(1) != null)
            right = calcLRTables(node.getChild(1), size, posFromHGNode);
        LQJoinNode jn = null;
        if (node instanceof LQJoinNode)
            jn = (LQJoinNode) node;
        else if (node instanceof LQSelNode)
            jn = ((LQSelNode) node).getComplexJoin();
        else if (node instanceof LQProductNode && !posFromHGNode) {
            ((LQProductNode) node).setLeftTables(left);
            ((LQProductNode) node).setRightTables(right);
        }
        // A selection carrying a complex join stores its children's sets on that join the same way
        // a real join does. Cross products get their sides only when positions come from
        // GQTableRef, not from HG nodes.
        if (jn != null) {
            jn.setLeftTables(left);
            jn.setRightTables(right);
            ArrayList<LQJoinNode> splitJoins = jn.getSplitJoins();
            if (splitJoins != null) {
                for (int i = 0; i < splitJoins.size(); i++) {
                    LQJoinNode sjn = splitJoins.get(i);
                    sjn.setLeftTables(left);
                    sjn.setRightTables(right);
                }
            }
        }
        // The flag picks which numbering a leaf uses: the HGNode position inside a hypergraph, or
        // the GQTableRef position from costOptimization.
        if (node.getType() == TABLE) {
            if (posFromHGNode) {
                tables.set(((GQTableRef) node.getContent()).
                        getHGNode().getPosition());
            } else {
                tables.set(((GQTableRef) node.getContent()).
                        getPosition());
            }
        } else {
            tables = (BitSet) left.clone();
            tables.or(right);
        }

        return tables;
    }

    /**
     * Decides whether jn1 and jn2 may not be freely reordered, which makes calcTES widen a TES.
     * Examples: jn1 inner with jn2 left gives false; jn1 left with jn2 inner gives true; both
     * left-only gives false; jn1 full with jn2 left gives false; jn1 inner with jn2 full gives
     * true, because jn2 is right outer too.
     */
    private boolean isOuterConflict(LQJoinNode jn1, LQJoinNode jn2) {
        //first, have to check the following special case of the first parameter
        //eliminating a right outerjoin
        boolean rightOuterOnly =
                !jn1.isOuterJoin() && jn2.isRightOuterJoin();

        //second, we should allow the first parameter to be lefttouterjoin dominated
        boolean leftOnlyOuter =
            // it is a left outer join (but not a right outer join)
            ((jn1.isLeftOuterJoin() && !jn1.isRightOuterJoin()) &&
                // and the other node is also a left outer join
                // (but not a right outer join)
                (jn2.isLeftOuterJoin() && !jn2.isRightOuterJoin()));

        //in this case, we want to *allow* the transformation
        boolean fullOuterLeft =
            // it is a full outer join (right and left)
            (jn1.isLeftOuterJoin() && jn1.isRightOuterJoin()) &&
                // and the other node is a left outer join
                jn2.isLeftOuterJoin();


        return (rightOuterOnly || (jn1.isOuterJoin() && !leftOnlyOuter &&
                !fullOuterLeft));
    }

    //method for pushing selections that involve the columns
    //from multiple tables
    private void pushMultipleTableSelectsDown(SubQuery subQuery) {
        LQTree lqt = subQuery.getLogicalQueryTree();
        ArrayList<LQSelNode> selectList = new ArrayList<LQSelNode>();
        ArrayList<LQNode> tableList = new ArrayList<LQNode>();
        findProjectSelect(lqt.getRoot(), new ArrayList<LQProjNode>(),
                selectList, tableList, new ArrayList<LQJoinNode>());
        for (int i = 0; i < selectList.size(); i++) {
            LQSelNode sn = selectList.get(i);
            ArrayList<Object> snFieldRefs = sn.getRequiredFields();
            ArrayList<GQTableRef> tableRefList = new ArrayList<GQTableRef>();
            for (int j = 0; j < snFieldRefs.size(); j++) {
                GQTableRef tref = ((GQFieldRef) snFieldRefs.get(j)).getTable();
                if (!tableRefList.contains(tref))
                    tableRefList.add(tref);
            }
            // A selection spanning several tables is moved down to the lowest node that is a
            // common ancestor of all its tables; if any table is missing from the tree, or is
            // below the null-padded side of an outer join, it stays where it is.
            if (tableRefList.size() > 1) { //push selection down
                // One root-first ancestor list per table, so index k is depth k in every list.
                ArrayList<LQNode>[] ancestorLists =
                        (ArrayList<LQNode>[]) new ArrayList[tableRefList.size()];
                boolean goon = true;
                for (int j = 0; j < tableRefList.size(); j++) {
                    int loc;
                    for (loc = 0; loc < tableList.size(); loc++) {
                        GQTableRef tref = tableRefList.get(j);
                        GQTableRef nodeTableRef = (GQTableRef) tableList.get(loc).getContent();
                        if (tref == nodeTableRef)
                            break;
                    }
                    // Tables are matched by identity. A table missing from the tree or under a
                    // null-padded side stops this selection only; the loop moves on to the next.
                    if (loc >= tableList.size() || nullSupplied(tableRefList.get(j), tableList)) { //cannot perform this selection
                        goon = false;
                        break;
                    } else { //calculate the list of ancestors for each table
                        ArrayList<LQNode> ancestors = new ArrayList<LQNode>();
                        LQNode curNode = tableList.get(loc);
                        ancestors.add(curNode);
                        while (curNode.getParent() != null) {
                            curNode = curNode.getParent();
                            ancestors.add(0, curNode);
                        }
                        ancestorLists[j] = ancestors;
                    }
                }
                // Walks the depths until some list differs from the first, then uses the node one
                // level above. For example, with [P, S, J, A] and [P, S, J, B] the lists differ at
                // depth 3, so the insertion node is J.
                if (goon) { //find the position to insert the node
                    LQNode insertNode = null;
                    for (int k = 0; k < ancestorLists[0].size(); k++) {
                        LQNode curNode = ancestorLists[0].get(k);
                        for (int j = 1; j < ancestorLists.length; j++) {
                            if (ancestorLists[j].get(k) != curNode) {
                                insertNode = ancestorLists[0].get(k - 1);
                                k = ancestorLists[0].size();
                                break;
                            }
                        }
                    }
                    // When the insertion node's parent is already this selection, it is in place
                    // and nothing moves. Otherwise it is unlinked and spliced directly above the
                    // insertion node.
                    LQNode cn = sn.getChild(0);
                    if (insertNode.getParent() != sn) {
                        LQNode pn = sn.getParent();
                        pn.replaceChild(sn, cn);
                        LQNode pn2 = insertNode.getParent();
                        pn2.replaceChild(insertNode, sn);
                        sn.removeChild(0);
                        sn.addChild(insertNode);
                    }
                }
            }
        }
    }

    //methods common to all optimization stages
    private void findProjectSelect(LQNode root,
                                   ArrayList<LQProjNode> projectList,
                                   ArrayList<LQSelNode> selectList,
                                   ArrayList<LQNode> tableList,
                                   ArrayList<LQJoinNode> joinList) {
        // Preorder collector. Subquery nodes are listed as tables, but their children are still
        // traversed.
        if (root == null)
            return;

        if (root.getType() == PROJECTION) {
            projectList.add((LQProjNode) root);
        } else if (root.getType() == SELECTION) {
            selectList.add((LQSelNode) root);
        } else if (root.getType() == TABLE) {
            tableList.add(root);
        } else if (root.getType() == SUBQUERY) {
            tableList.add(root);
        } else if (root.getType() == JOIN) {
            joinList.add((LQJoinNode) root);
        }

        for (int i = 0; i < root.getNumChildren(); i++) {
            findProjectSelect(root.getChild(i), projectList, selectList,
                    tableList, joinList);
        }
    }

    /**
     * Same preorder walk as findProjectSelect, but it stores the GQTableRef contents of table and
     * subquery nodes. Products are recognized by class, not by node type.
     */
    public static void findTableSelJoinProd(LQNode root,
                                            ArrayList<GQTableRef> tableList,
                                            ArrayList<LQSelNode> selList,
                                            ArrayList<LQJoinNode> joinList,
                                            ArrayList<LQProductNode> prodList) {
        if (root == null) return;     //end the recursion

        if (root.getType() == TABLE) {
            tableList.add((GQTableRef)root.getContent());
        } else if (root.getType() == SUBQUERY) {
            tableList.add((GQTableRef)root.getContent());
        } else if (root.getType() == SELECTION) {
            selList.add((LQSelNode) root);
        } else if (root.getType() == JOIN) {
            joinList.add((LQJoinNode)root);
        } else if (root instanceof LQProductNode) {
            prodList.add((LQProductNode)root);
        }

        for (int i = 0; i < root.getNumChildren(); i++) {
            findTableSelJoinProd(root.getChild(i), tableList, selList,
                    joinList, prodList);
        }
    }

    /**
     * Collects distinct table references, in first-seen order, from field-reference identifiers
     * and table nodes anywhere in the subtree.
     */
    public static void findTables(LQNode root, ArrayList<GQTableRef>  tableList) {
        if (root == null)
            return;

        if (root.getType() == IDENTIFIER) {
            Object obj = root.getContent();
            if (obj!=null && (obj instanceof GQFieldRef)) {
                GQTableRef tref = ((GQFieldRef)obj).getTable();
                if(!tableList.contains(tref)) {
                    tableList.add(tref);
                }
            }
        }
        else if (root.getType() == TABLE) {
            GQTableRef tref = (GQTableRef) root.getContent();
            if (!tableList.contains(tref))
                tableList.add(tref);
        }

        for (int i = 0; i < root.getNumChildren(); i++) {
            findTables(root.getChild(i), tableList);
        }
    }

    /**
     * Sets one bit per identifier's table; repeated tables just set the same bit. Every IDENTIFIER
     * node in the subtree must hold a GQFieldRef.
     */
    private void findCondTables(LQNode root, BitSet tables, boolean posFromHGNode) {
        if (root == null) return;     //end the search

        if (root.getType() == IDENTIFIER) {
            if (posFromHGNode) {
                tables.set(((GQFieldRef) root.getContent()).
                        getTable().getHGNode().getPosition());
            } else {
                tables.set(((GQFieldRef) root.getContent()).
                        getTable().getPosition());
            }
        }

        for (int i=0; i<root.getNumChildren(); i++) {
            findCondTables(root.getChild(i), tables, posFromHGNode);
        }
    }

    /**
     * Collects tables from current upward through join ancestors, stopping before root or at the
     * top of the tree. A one-sided outer join adds only the requested side (0 for left, 1 for
     * right); other joins add both sides.
     */
    private void lrTables(LQJoinNode current, LQNode root, BitSet tables, int side) {
        if (current.isOuterJoin() && (!current.isLeftOuterJoin ||
                !current.isRightOuterJoin())) {
            if (side == 0)
                tables.or(current.getLeftTables());
            else
                tables.or(current.getRightTables());
        } else {
            tables.or(current.getLeftTables());
            tables.or(current.getRightTables());
        }

        LQNode ancestor = current.getParent();
        if (ancestor != root) { //determine if LCA
            while (ancestor != null && !(ancestor instanceof LQJoinNode))
                ancestor = ancestor.getParent();
            if (ancestor != null && ancestor != root)
                lrTables((LQJoinNode)ancestor, root, tables, side);
        }
    }

    /**
     * Group a logical query tree to obtain a list of local queries, each of
     * which can be executed as a nested query in a data source.
     */
    public void findLocalQueries(SubQuery subQuery) {
        // Each call starts a new list, replacing the roots of any subquery grouped before.
        localQueryRootNodes = new ArrayList<LQNode>();
        LQTree lqtree = subQuery.getLogicalQueryTree();
        LQNode root = lqtree.getRoot();

        // detect if we have a pass through query.
        // if yes, then we dont need to scan more to find local queries.
        if (root instanceof LQNPNode) {
            localQueryRootNodes.add(root);
            subQuery.setLocalQueryNodes(localQueryRootNodes);
            return;
        }

        // Root ownership is assigned before the search, and findLQ relies on each node's database.
        root.setDatabase(null, localExecution);
        findLQ(root, localQueryRootNodes);
        if (UnityDriver.DEBUG) {
            System.out.println("Number of roots: " + localQueryRootNodes.size());
            for(int i=0; i<localQueryRootNodes.size(); i++) {
                System.out.println("Root "+i+": "+ localQueryRootNodes.get(i));
            }
        }
        subQuery.setLocalQueryNodes(localQueryRootNodes);
    }

    /**
     * Example: a join owned by PELVELIN_DBREF over a selection owned by one source and a table
     * owned by another yields two local query roots, the selection and the table.
     */
    private void findLQ(LQNode root, ArrayList<LQNode> lqs) {
        if (root == null)
            return;

        // Nodes with no database or the PelveLin database are processed locally, so the search
        // continues into their children; the first node owned by a source becomes a local query
        // root.
        if((root.getDatabase() == GQDatabaseRef.PELVELIN_DBREF) ||
                root.getDatabase() == null) {
            for (int i=0; i<root.getNumChildren(); i++) {
                findLQ(root.getChild(i), lqs);
            }
        } else {
            lqs.add(root);
        }
    }

    /**
     * For each local query root, makes sure the SQL built from it has exactly one usable
     * projection: a group-by root gets one beneath it, empty projections get "*", a missing one is
     * moved down from above, and several are merged into one.
     */
    private void postOptimization(SubQuery subQuery) {
        // Parent links are repaired first because the steps below walk getParent chains.
        LQTree.validateTree(subQuery.getLogicalQueryTree().getRoot());
        for(int i=0; i<localQueryRootNodes.size(); i++) {
            LQNode root = localQueryRootNodes.get(i);
            if (UnityDriver.DEBUG) {
                System.out.println("Processing local root: " + root);
            }

            // Example: GROUP BY a with a SUM function gets a projection listing the group
            // expressions first and then the function expressions, placed between the group node
            // and its child.
            if (root instanceof LQGroupByNode) {
                //if the local query root is a group by node,
                //simply add a projection node below
                //the group by node, in which the projection list is built
                //with the group by list, and the function list.
                LQGroupByNode gn = (LQGroupByNode) root;
                ArrayList<LQExprNode> grouplist = gn.getGroupList();
                ArrayList<LQExprNode> funclist = gn.getFunctionList();
                ArrayList<LQExprNode> projlist = new ArrayList<LQExprNode>();
                projlist.addAll(grouplist);
                projlist.addAll(funclist);

                LQProjNode pn = new LQProjNode();
                pn.setProjectionExpressions(projlist);

                LQNode child = gn.getChild();
                pn.addChild(child);
                gn.setChild(0, pn);
                if (UnityDriver.DEBUG) {
                    subQuery.getLogicalQueryTree().print();
                }
            }

            ArrayList<LQProjNode> projectList = new ArrayList<LQProjNode>();

            findProjectSelect(root, projectList,
                    new ArrayList<LQSelNode>(),
                    new ArrayList<LQNode>(),
                    new ArrayList<LQJoinNode>());

            if (UnityDriver.DEBUG){
                System.out.println("PROJECT LIST: " + projectList);
            }
            // An empty projection list would produce "SELECT " with nothing after it, so a
            // constant "*" is added.
            for (int p = 0; p < projectList.size(); p++) {
                LQProjNode pn = projectList.get(p);
                if (pn.getNumColumns() == 0) {
                    LQExprNode en = new LQExprNode();
                    en.setContent("*");
                    en.setType(CONSTANTEXPRESSION);
                    pn.addExpression(en);
                }
            }

            // No projection under the root. The nearest projection above is moved directly over
            // the root and becomes the local query root, taking the root's database. For example,
            // a local SEL under a JOIN under a PROJ ends as JOIN over PROJ over SEL, and PROJ's
            // old child takes PROJ's old place.
            if (projectList.size() == 0) {
                LQNode curr = root;
                while (curr != null && !(curr instanceof LQProjNode))
                    curr = curr.getParent();
                if (curr != null) { //there exists a projection above root
                    LQNode parentNode = root.getParent();
                    if (parentNode != curr) { // a projection right above root has it already
                    LQNode parentNodeProj = curr.getParent();
                    LQNode projChild = curr.getChild(0);
                    projChild.setParent(parentNodeProj);
                    if (parentNodeProj != null)
                        parentNodeProj.replaceChild(curr, projChild);
                    parentNode.replaceChild(root, curr);
                    curr.setParent(parentNode);
                    root.setParent(curr);
                    curr.replaceChild(projChild, root);
                    }
                    localQueryRootNodes.set(i, curr);
                    curr.setDatabase(root.getDatabase());
                }
            } else if (projectList.size() > 1) {
                // Several projections are nested only when all later ones descend from the first.
                LQNode firstProj = projectList.get(0);
                boolean passed = true;
                for (int j = 1; j < projectList.size(); j++) {
                    if (!LQNode.isDescendant(firstProj, projectList.get(j))) {
                        passed = false;
                        break;
                    }
                }

                // Several projections that all sit under the first one need no merging; the
                // remaining local roots are still processed.
                if (passed) {
                    continue;
                }
                LQProjNode newNode = new LQProjNode();
                ArrayList<Object> requiredFields = new ArrayList<Object>();
                // Gathers every field required by the ancestors of the local root, up to the top
                // of the tree, to decide which columns the merged projection must still output.
                LQNode cur = root.getParent();
                while (cur != null) {
                    ArrayList<Object> flds = cur.getRequiredFields();
                    requiredFields.addAll(flds);
                    cur = cur.getParent();
                }

                // Identifier expressions survive only if an ancestor needs that field; every other
                // expression is kept. Each old projection is spliced out. One with no parent hands
                // its child to the new node.
                for (int j = 0; j < projectList.size(); j++) {
                    LQProjNode pNode = projectList.get(j);
                    ArrayList<LQExprNode> exprList = pNode.getExpressions();
                    for (int k = 0; k < exprList.size(); k++) {
                        LQExprNode child = exprList.get(k);
                        if (child.getType() == IDENTIFIER) {
                            GQFieldRef fref =
                                (GQFieldRef) child.getContent();
                            if (requiredFields.contains(fref)) {
                                newNode.addExpression(child);
                            }
                        } else {
                            newNode.addExpression(child);
                        }
                    }
                    LQNode parent = pNode.getParent();
                    if (parent != null) {
                        parent.replaceChild(pNode, pNode.getChild(0));
                        pNode.getChild(0).setParent(parent);
                    } else {
                        newNode.addChild(pNode.getChild(0));
                        pNode.getChild(0).setParent(newNode);
                    }
                }
                // When no old projection was a tree root, the new node gets no child in the loop
                // and wraps the local root itself.
                LQNode parent = root.getParent();
                newNode.setParent(parent);

                if (newNode.getNumChildren() == 0) {
                    newNode.addChild(root);
                }

                if(parent != null) {
                    parent.replaceChild(root, newNode);
                } else {
                    subQuery.getLogicalQueryTree().setRoot(newNode);
                }

                localQueryRootNodes.set(i, newNode);

                // The merged node takes the root's reference and database so grouping and SQL
                // generation treat it as part of the same source query.
                newNode.setReference(root.getReference());
                newNode.setDatabase(root.getDatabase());
            }
        }
    }



    // marks joins to be executed as distributed joins based on the number of tuples of their inputs
    private void findDistributedJoins(SubQuery subQuery) {
        // A join qualifies when the smaller input is under 5% of the larger and the larger has
        // more than 1000 tuples. Under 100 tuples the smaller side can use a plain
        // DISTRIBUTEDJOIN.
        final double MAX_RATIO = 0.05;
        final int MAX_SMALLER_SIZE = 100;
        final int MIN_LARGER_SIZE = 1000;

        UnityConnection con = globalQuery.getConnection();
        if (con == null)
            return;

        // The pushdownjoin property is read as an integer. An odd value permits DISTRIBUTEDJOIN
        // for small inputs, a value of 2 or more permits DISTRIBUTEDJOIN_PUSHDOWNDATA, and absent,
        // empty or "0" disables both.
        String pushdown = con.getProperty("pushdownjoin");
        if (pushdown == null || pushdown.equals("") || pushdown.equals("0")) {
            if (UnityDriver.DEBUG) {
                System.out.println("Push-down joins disabled.");
            }
            return;
        }

        // A value that is not an integer makes Integer.parseInt throw NumberFormatException out of
        // the optimization.
        int allowDistributedJoin = Integer.parseInt(pushdown);


        boolean leftSmallest = true;

        LQTree lqt = subQuery.getLogicalQueryTree();
        ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();
        findProjectSelect(lqt.getRoot(), new ArrayList<LQProjNode>(),
                new ArrayList<LQSelNode>(), new ArrayList<LQNode>(),
                joinList);

        // Outer joins, complex joins and joins flagged during selection cloning are skipped. The
        // rest are judged from the tuple counts their two children report.
        for (int i=0; i<joinList.size(); i++) {
            LQJoinNode join_node = joinList.get(i);
            // distributed join condition
            if (join_node.getNoDistributedJoin() || join_node.isOuterJoin() ||
                    join_node.isComplexJoin) {
                if (UnityDriver.DEBUG)
                    System.out.println("Flag set to avoid distributed join for node: " +
                            join_node);
                continue;
            }

            ArrayList<LQNode> children = join_node.getChildren();
            LQNode leftChildNode = children.get(0);
            LQNode rightChildNode = children.get(1);

            GQDatabaseRef lchildDB = leftChildNode.getDatabase();
            GQDatabaseRef rchildDB = rightChildNode.getDatabase();

            int ltuples = leftChildNode.numTuples();
            int rtuples = rightChildNode.numTuples();

            // Read from the global query, not from this optimizer's own list. It is re-read for
            // every join.
            ArrayList<LQNode> localQueryRoots = globalQuery.getLocalQueryRootNodes();

            // Only joins run in PelveLin with at least one input coming from a source qualify.
            if (join_node.getDatabase() != GQDatabaseRef.PELVELIN_DBREF ||
                    (lchildDB == GQDatabaseRef.PELVELIN_DBREF &&
                            rchildDB == GQDatabaseRef.PELVELIN_DBREF)) {
                //only joins done in PelveLin with at least one child from a source qualify
                continue;
            }

            // Ties count as left-smallest. Two empty inputs give 0/0, which is NaN, so the ratio
            // test fails and the join is left unchanged.
            leftSmallest = ltuples <= rtuples;
            if (leftSmallest && lchildDB == GQDatabaseRef.PELVELIN_DBREF) {
                //the smaller left side is not shipped from a source
                continue;
            }

            double ratio;
            int smallestTuples;
            int largestTuples;

            if (leftSmallest) {
                smallestTuples = ltuples;
                largestTuples = rtuples;
                ratio = (1.0 * ltuples / rtuples);
            } else {
                smallestTuples = rtuples;
                largestTuples = ltuples;
                ratio = (1.0 * rtuples / ltuples);
            }

            //the larger side must be the root of a local query
            if (leftSmallest && !localQueryRoots.contains(rightChildNode)) {
                //we can't distribute the join like this!
                continue;
            } else if (!leftSmallest && !localQueryRoots.contains(leftChildNode)) {
                //we can't distribute the join like this!
                continue;
            }

            if (UnityDriver.DEBUG){
                System.out.println("Distributed join info: Left tuples: " + ltuples +
                        " Right tuples: " + rtuples + " Ratio: " + ratio);
            }

            // Example: left from a source with 50 tuples and right a local query root with 5000
            // gives ratio 0.01, passing both limits. Setting 1 or 3 gives DISTRIBUTEDJOIN and
            // setting 2 the pushdown variant. With 500 left tuples, setting 1 skips the join and
            // setting 3 uses pushdown.
            if (ratio < MAX_RATIO && largestTuples > MIN_LARGER_SIZE) {
                if (smallestTuples < MAX_SMALLER_SIZE && allowDistributedJoin % 2 == 1) {
                    join_node.setJoinType(DISTRIBUTEDJOIN);
                } else if (allowDistributedJoin / 2 >= 1) {
                    join_node.setJoinType(DISTRIBUTEDJOIN_PUSHDOWNDATA);
                } else {
                    continue;
                }
                if (UnityDriver.DEBUG) {
                    System.out.println(" Join type is changed to Distributed Join.");
                }
                //swap the inputs when the right side is the smaller one
                if (!leftSmallest) {
                    // Swapping puts the smaller input first whenever the right side was the
                    // smaller one.
                    join_node.setSwap();
                }
            }
        }
    }


    // true if the table is below the side of an outer join that is padded with nulls
    private static boolean nullSupplied(GQTableRef tref, ArrayList<LQNode> tableList) {
        // For each node holding tref, by identity, climbs the ancestors while tracking which child
        // it came from. Under a left outer join B on the right gives true and A on the left gives
        // false. Nodes between the table and the join, such as a selection, do not change the
        // answer.
        for (LQNode t : tableList)
            for (LQNode c = t, p = t.getParent(); t.getContent() == tref && p != null; c = p, p = p.getParent())
                if (p instanceof LQJoinNode && (((LQJoinNode) p).isLeftOuterJoin() && p.getChild(1) == c
                        || ((LQJoinNode) p).isRightOuterJoin() && p.getChild(0) == c))
                    return true;
        return false;
    }

    /**
     * Uses the table of the first required field. The selection must require at least one field,
     * and callers use it where all fields share one table.
     */
    private GQTableRef getTableRef(LQSelNode sn) {
        return ((GQFieldRef) sn.getRequiredFields().get(0)).getTable();
    }

    /* takes the table in the given selection node
     * and finds that table in the given table list
     * and inserts the selection node above the table
     */
    private void addSelectionNodeAboveTable(LQSelNode sn, ArrayList<LQNode> tableList) {
        // When no table node holds the selection's table, the selection is not inserted anywhere.
        GQTableRef attrTableRef = getTableRef(sn);
        int loc;
        for (loc = 0; loc < tableList.size(); loc++) {
            GQTableRef nodeTableRef = (GQTableRef) tableList.get(loc).getContent();
            if (attrTableRef == nodeTableRef)
                break;
        }
        if (loc < tableList.size()) {
            LQNode tableNode = tableList.get(loc);
            LQNode pn = tableNode.getParent();
            pn.replaceChild(tableNode, sn);
            sn.removeChild(0);
            sn.addChild(tableNode);
        }
    }

    /**
     *    Build the execution tree using physical operators, and
     *    associates each leaf node in the execution tree with a
     *    local query which will be used for shipping
     *    tuples from a data source for processing.
     */
    public void buildExecutionTree() throws SQLException {
        // The list is registered with the global query before the recursion, so it collects every
        // local query created while building. It replaces any list optimize() copied from a lone
        // subquery.
        ArrayList<LocalQuery> lqs = new ArrayList<LocalQuery>();
        LQNode root = globalQuery.getLogicalQueryTree().getRoot();
        ArrayList<LQNode> localQueryRoots = globalQuery.getLocalQueryRootNodes();

        globalQuery.setLocalQueries(lqs);
        
        // Memory is allocated only for plans that do local processing, using the global tree and
        // local roots before operators are built.
        if (globalQuery.getLocalProcessing()) {
        	MemoryManager.allocateQueryMemory(root, localQueryRoots, statement);
        }

        globalQuery.setExecutionTree(
        		buildExecTree(root, lqs, localQueryRoots, globalQuery, null));
    }

    /**
     *    Build the execution tree for a subquery using physical
     *    operators.
     */
    public static Operator buildExecTree(LQNode root,
                                          ArrayList<LocalQuery> lqs,
                                          ArrayList<LQNode> localQueryRootNodes,
                                          GlobalQuery globalQuery,
                                          SubQuery sq)
            throws SQLException {
        // Local query roots become scan leaves fed by generated SQL. Every other node first builds
        // its children's operators, then wraps them with buildOperator.
        if (root == null)
            return null;

        if (localQueryRootNodes.contains(root)) {
            LQNode lqnode = localQueryRootNodes.get(
                    localQueryRootNodes.indexOf(root));
            LocalQuery lq =
                    new LocalQuery(lqnode.getDatabase(), globalQuery);
            // A pass-through node ships its own SQL and keeps its own output relation, with no
            // projection search.
            if (root instanceof LQNPNode) {
                lq.setSQLQueryString(root.generateSQL());
                ResultSetScan op = new ResultSetScan(lq, root);
                lq.setResultSetScanOp(op);
                lqnode.setOperator(op);
                op.setSubquery(sq);
                op.setOutputRelation(root.getOutputRelation());
                lqs.add(lq);

                if (UnityDriver.DEBUG)
                    System.out.println("\nGenerated a local query: \n" +
                            lq.getSQLQueryString());

                return op;
            }
            // The SQL text must be set before the scan is created so the scan and the local query
            // describe the same query.
            lq.setSQLQueryString(buildSQL(root));

            //Decide on the type of resultset scan operator to use
            ResultSetScan op;
            if (sq != null && sq.isCorrelated())  //buffered cursor is needed here
                op = new BufferedResultSetScan(lq, root);
            else
                op = new ResultSetScan(lq, root);

            // Follows first children from the root down to the first projection, whose output
            // relation defines the scan's columns. A chain with no projection fails query
            // generation with an SQLException.
            LQNode projNode = root;
            while (projNode != null && !(projNode instanceof LQProjNode)) { //find the topmost projection node
                projNode = projNode.getChild(0);
            }
            if (projNode == null)
                throw new SQLException(UnityDriver.i18n.getString("Optimizer.ErrorQueryGeneration"));
            op.setOutputRelation((((LQProjNode)projNode).buildOutputRelation(
                    globalQuery)));
            op.setSubquery(sq);
            lq.setResultSetScanOp(op);

            root.setOutputRelation(op.getOutputRelation());
            lqnode.setOperator(op);
            lqs.add(lq);
            if (UnityDriver.DEBUG) {
                System.out.println("\nGenerated a local query: \n" +
                        lq.getSQLQueryString());
            }

            // A subquery node at the root, or as its first child, builds an operator around the
            // scan only to obtain its output relation. The scan itself is still what is returned.
            if (root instanceof LQSubQueryNode) { //build subquery operator
                Operator sqop = root.buildOperator(new Operator[] {op},
                        globalQuery,
                        null);
                op.setOutputRelation(sqop.getOutputRelation());
                root.setOutputRelation(sqop.getOutputRelation());
            }
            if (root.getChild(0) instanceof LQSubQueryNode) { //build subquery operator
                Operator sqop = root.getChild(0).buildOperator(new Operator[] {op},
                        globalQuery,
                        null);
                op.setOutputRelation(sqop.getOutputRelation());
                root.setOutputRelation(sqop.getOutputRelation());
            }
            return op;
        } else {
            Operator[] children = new Operator[root.getNumChildren()];
            for (int i=0; i<root.getNumChildren(); i++) {
                children[i] = buildExecTree(root.getChild(i), lqs,
                        localQueryRootNodes,
                        globalQuery, sq);
            }
            Operator op = root.buildOperator(children, globalQuery, sq);
            op.setSubquery(sq);
            return op;
        }
    }

    public static void processOuterJoin(LQNode root, StringBuffer JOIN_clause,
                                        ArrayList<Object> tableList) {
        if (root == null)
            return;

        // Pops a node and pushes its children, so a selection's text is held until the next join
        // popped in this call and is written into that join's ON clause.
        Stack<LQNode> opStack = new Stack<LQNode>();
        opStack.push(root);

        LQNode curNode;
        String onFilterClause = null;
        while (!opStack.empty()) {
            curNode = opStack.pop();
            int nodeType = curNode.getType();

            if (nodeType == PROJECTION) {
                for (int i = 0; i < curNode.getNumChildren(); i++)
                    opStack.push(curNode.getChild(i));
            } else if (nodeType == SELECTION) {
                onFilterClause = curNode.generateSQL();
                for (int i = 0; i < curNode.getNumChildren(); i++)
                    opStack.push(curNode.getChild(i));
            } else if (nodeType == JOIN) {
                // Writes "(" left, the join keyword, right " ON " condition, an optional " AND "
                // filter, then " )". Each side is rendered by a recursive call with its own filter
                // state.
                JOIN_clause.append('(');
                processOuterJoin(curNode.getChild(0), JOIN_clause, tableList);
                LQJoinNode jn = (LQJoinNode) curNode;
                JOIN_clause.append(jn.generateJoinSQL());
                processOuterJoin(curNode.getChild(1), JOIN_clause, tableList);
                JOIN_clause.append(" ON ");
                JOIN_clause.append(curNode.generateSQL());

                if (onFilterClause != null) {
                    JOIN_clause.append(" AND " + onFilterClause);
                    onFilterClause = null;
                }
                JOIN_clause.append(" )");
            } else if (nodeType == TABLE || nodeType == IDENTIFIER) {
                // Table and identifier nodes add their SQL and record their content, which
                // buildSQL may later use to list columns.
                JOIN_clause.append(curNode.generateSQL());
                tableList.add(curNode.getContent());
                for (int i = 0; i < curNode.getNumChildren(); i++)
                    opStack.push(curNode.getChild(i));
            } else if (nodeType == SUBQUERY) {
                // A subquery node is written whole and its children are not visited.
                JOIN_clause.append(curNode.generateSQL());
                tableList.add(curNode.getContent());
            } else {
                for (int i = 0; i < curNode.getNumChildren(); i++)
                    opStack.push(curNode.getChild(i));
            }
        }
    }

    /**
     * Build a SQL query string for a subquery using a subtree of the global query
     * tree and local queries of other subqueries.
     */
    public static String buildSQL(LQNode root) {
        // A subquery node is rendered by the node itself without its alias. UNION, INTERSECT and
        // EXCEPT join the SQL of their two children around their own keyword.
        if (root instanceof LQSubQueryNode) { //remove the subquery select node from the query tree
            return ((LQSubQueryNode) root).generateSQLNoAlias();
        }

        if (root instanceof LQUnionNode || root instanceof LQIntersectNode ||
                root instanceof LQExceptNode)
            return buildSQL(root.getChild(0)) + ' ' +
                    root.generateSQL() + ' ' +
                    buildSQL(root.getChild(1));
        StringBuffer SELECT_clause = new StringBuffer();
        StringBuffer FROM_clause = new StringBuffer();
        StringBuffer WHERE_clause = new StringBuffer();
        StringBuffer JOIN_clause = new StringBuffer();
        StringBuffer ORDERBY_clause = new StringBuffer();
        StringBuffer GROUPBY_clause = new StringBuffer();
        StringBuffer HAVING_clause = new StringBuffer();
        StringBuffer LIMIT_clause = new StringBuffer();

        StringBuffer sqlString = new StringBuffer();
        ArrayList<Object> tableList = new ArrayList<Object>();
        LQNode curNode;
        // The first stack pass only finds whether any join is outer and counts the selections. The
        // second pass builds the clauses using those results.
        boolean hasOuterJoins = false;

        boolean limitOnSelect = false;
        int limitType = 0; // 0: no query rewrite needed for the limit
        LQLimitNode limitNode = null;
        LQOrderByNode orderByNode = null;

        if (root == null)
            return "";

        // A selection containing OR is parenthesized only when more than one selection will be
        // combined with AND, e.g. (a = 1 OR b = 2) AND c = 3.
        int numSelections = 0; //count the number of selections

        Stack<LQNode> opStack = new Stack<LQNode>();
        opStack.push(root);
        while (!opStack.empty()) {
            curNode = opStack.pop();
            int nodeType = curNode.getType();

            if (nodeType == JOIN) { // check to see if outer joins exist
                LQJoinNode jn = (LQJoinNode) curNode;
                if (jn.isLeftOuterJoin || jn.isRightOuterJoin)
                    hasOuterJoins = true;
            } else if (nodeType == SELECTION) {
                numSelections++;
            }
            for (int i = 0; i < curNode.getNumChildren(); i++) {
                opStack.push(curNode.getChild(i));
            }
        }

        opStack = new Stack<LQNode>();
        opStack.push(root);
        // Only the first projection popped writes the select list; deeper projections are ignored.
        boolean doneProjectionNode = false;
        while (!opStack.empty()) {
            curNode = opStack.pop();
            int nodeType = curNode.getType();

            if (nodeType == PROJECTION) {
                if (!doneProjectionNode || limitOnSelect) {
                    String st = curNode.generateSQL();
                    if (SELECT_clause.length() != 0)
                        SELECT_clause.append(st);
                    else
                        SELECT_clause.append("SELECT " + st);

                    limitOnSelect = false;
                    doneProjectionNode = true;
                }
            } else if (nodeType == DUPLICATE_ELIMINATION) {
                // Index 7 is the position just after "SELECT ", which is seven characters long, so
                // the duplicate-elimination keyword lands before the column list.
                if (SELECT_clause.length() == 0)
                    SELECT_clause.append("SELECT " + curNode.generateSQL() + " ");
                else
                    SELECT_clause.insert(7, curNode.generateSQL() + " ");
            } else if (nodeType == SELECTION) {
                if (!((LQSelNode) curNode).bHavingCondition) {// need to skip this for "having" conditions
                    String st = curNode.generateSQL();
                    if (((LQSelNode)curNode).hasOR() && (numSelections > 1)) {
                        st = "(" + st + ")";
                    }

                    if (WHERE_clause.length() == 0)
                        WHERE_clause.append(" WHERE " + st);
                    else
                        WHERE_clause.append(" AND " + st);
                } else {
                    HAVING_clause.append(" HAVING " + curNode.generateSQL());
                }
            } else if (nodeType == CROSSPRODUCT) {
                // with outer joins, both sides of the cross product are written as join expressions
                if (hasOuterJoins) {
                    // With outer joins, both sides of a cross product are written as join
                    // expressions separated by a comma, and continue stops their children from
                    // being pushed again.
                    processOuterJoin(curNode.getChild(0), JOIN_clause, tableList);
                    JOIN_clause.append(", ");
                    processOuterJoin(curNode.getChild(1), JOIN_clause, tableList);
                    continue;
                }
            } else if (nodeType == JOIN) {
                // With outer joins, the whole join subtree is written by processOuterJoin. Without
                // them, each join condition is ANDed into JOIN_clause, and its tables reach FROM
                // through the pushed children.
                if (hasOuterJoins) {
                    processOuterJoin(curNode, JOIN_clause, tableList);
                    continue;
                } else {
                    if (JOIN_clause.length() == 0)
                        JOIN_clause.append(curNode.generateSQL());
                    else
                        JOIN_clause.append(" AND " + curNode.generateSQL());
                }
            } else if (nodeType == TABLE || nodeType == IDENTIFIER ||
                    nodeType == SUBQUERY) {
                if (FROM_clause.length() == 0) {
                    FROM_clause.append(" FROM " + curNode.generateSQL());
                } else {
                    FROM_clause.append(", " + curNode.generateSQL());
                }
                tableList.add(curNode.getContent());
                // A subquery's inner nodes must not add tables or conditions to this query's
                // clauses.
                if (nodeType == SUBQUERY) {
                    continue;
                }
            } else if (nodeType == ORDERBY) {
                orderByNode = (LQOrderByNode) curNode;
                if (ORDERBY_clause.length() == 0) {
                    ORDERBY_clause.append(" ORDER BY " + curNode.generateSQL());
                } else {
                    ORDERBY_clause.append(", " + curNode.generateSQL());
                }
            } else if (nodeType == GROUPBY) {
                if (!((LQGroupByNode) curNode).isEmptyGrouping()) {
                    if (GROUPBY_clause.length() == 0) {
                        GROUPBY_clause.append(" GROUP BY " + curNode.generateSQL());
                    } else {
                        GROUPBY_clause.append(", " + curNode.generateSQL());
                    }
                }
            } else if (nodeType == LIMIT) {
                // TOP goes into the select list at index 7. OVER and ROWNUM need the query wrapped
                // after assembly. Any other type is appended as a trailing clause.
                limitNode = (LQLimitNode) curNode;

                String st = limitNode.generateSQL_Limit();
                if (((LQLimitNode) curNode).getLimitType() == LQLimitNode.TYPE_TOP) {
                    // limit goes into the SELECT clause
                    if (SELECT_clause.length() == 0) {
                        SELECT_clause.append("SELECT " + st + " ");
                    } else {
                        SELECT_clause.insert(7, st + ' ');
                    }
                    limitOnSelect = false;
                } else if (((LQLimitNode) curNode).getLimitType() == LQLimitNode.TYPE_OVER) {
                    // limit uses a row number window function
                    limitType = LQLimitNode.TYPE_OVER;
                    LIMIT_clause.append(st);
                    limitNode = (LQLimitNode) curNode;
                } else if (((LQLimitNode) curNode).getLimitType() == LQLimitNode.TYPE_ROWNUM) {
                    // limit uses rownum
                    limitType = LQLimitNode.TYPE_ROWNUM;
                    LIMIT_clause.append(st);
                    limitNode = (LQLimitNode) curNode;
                } else {
                    LIMIT_clause.append(st);
                }
            }

            for (int i = 0; i < curNode.getNumChildren(); i++) {
                opStack.push(curNode.getChild(i));
            }
        }

        // With no projection, every column of every collected table is listed. For example,
        // T1(a,b) and T2(c) give SELECT a,b,c. Entries are GQTableRef or AnnotatedSourceTable.
        if (SELECT_clause.length() == 0) { //if we don't have projection node at the top
            SELECT_clause.append("SELECT ");
            for (int i = 0; i < tableList.size(); i++) {
            	Object obj = tableList.get(i);
            	AnnotatedSourceTable ast; 
            	if(obj instanceof GQTableRef)
            		ast = ((GQTableRef)obj).getTable();
            	else 
            		ast = (AnnotatedSourceTable)tableList.get(i);
            	
                Iterator<SourceField> fields = ast.fieldIterator();
                while (fields.hasNext()) {
                    AnnotatedSourceField asf = (AnnotatedSourceField) fields.next();
                    SELECT_clause.append(asf.getColumnName());
                    if (fields.hasNext())
                        SELECT_clause.append(',');
                }
                if (i<tableList.size()-1)
                    SELECT_clause.append(',');
            }
        }

        // Outer-join text belongs in FROM after the other tables. Inner-join conditions are ANDed
        // into WHERE.
        if (JOIN_clause.length() > 0) { // need to have where for joins
            if (hasOuterJoins) {
                if (FROM_clause.length() > 0) {  // maintain consistency
                    FROM_clause.append(", " + JOIN_clause);
                } else {
                    FROM_clause.append("FROM " + JOIN_clause);
                }
            } else {
                if (WHERE_clause.length() > 0) {
                    WHERE_clause.append(" AND " + JOIN_clause);
                } else {
                    WHERE_clause.append("WHERE " + JOIN_clause);
                }
            }
        }

        // Without a limit rewrite, clauses appear in the order SELECT, FROM, WHERE, GROUP BY,
        // HAVING, ORDER BY and then LIMIT, each on its own line.
        if (limitType == 0) { // don't rewrite query
            sqlString.append(SELECT_clause + "\n" + FROM_clause);
            if (WHERE_clause.length() > 0) {
                sqlString.append("\n" + WHERE_clause);
            }

            if (GROUPBY_clause.length() > 0) {
                sqlString.append("\n" + GROUPBY_clause);
            }

            if (HAVING_clause.length() > 0) {
                sqlString.append("\n" + HAVING_clause);
            }

            if (ORDERBY_clause.length() > 0) {
                sqlString.append("\n" + ORDERBY_clause);
            }

            if (LIMIT_clause.length() > 0) { // add the limit clause
                sqlString.append("\n" + LIMIT_clause);
            }
        } else if (limitType == LQLimitNode.TYPE_OVER) {
            // Wraps the query to number its rows with a window function. The outer filter keeps
            // rows start+1 to start+count; for example, start 10 and count 5 give rn > 10 AND rn
            // <= 15.
            sqlString.append("SELECT * FROM (SELECT R.*, ");
            sqlString.append(LIMIT_clause.toString() + " OVER (");

            // Each ORDER BY expression is added to the inner select as oby_0, oby_1 and so on, so
            // the window can order by those aliases with their directions. The plain ORDER BY
            // clause is not written in this branch.
            if (ORDERBY_clause.length() > 0) {
                // all the order by expressions need to be added to the select
                ArrayList<LQExprNode> exprList = orderByNode.getExprList();
                StringBuilder oclause = new StringBuilder();

                oclause.append("ORDER BY ");
                String flname;
                for (int i = 0; i < exprList.size(); i++) {
                    flname = "oby_" + i;

                    SELECT_clause.append(", " + exprList.get(i).generateSQL() + " AS " + flname);


                    if (i>0) {
                        oclause.append(", ");
                    }
                    oclause.append(flname + " ");
                    oclause.append(orderByNode.getDirection(i));
                }
                sqlString.append(oclause);
            } else {
                // With no ORDER BY, the window still needs an ordering, so it orders by
                // CURRENT_TIMESTAMP.
                sqlString.append("ORDER BY CURRENT_TIMESTAMP");
            }


            sqlString.append(") as rn ");
            sqlString.append("FROM (");
            sqlString.append(SELECT_clause);
            sqlString.append("\n" + FROM_clause);
            if (WHERE_clause.length() > 0) {
                sqlString.append("\n" + WHERE_clause);
            }

            if (GROUPBY_clause.length() > 0) {
                sqlString.append("\n" + GROUPBY_clause);
            }

            if (HAVING_clause.length() > 0) {
                sqlString.append("\n" + HAVING_clause);
            }
            sqlString.append(") as R ) R2 ");
            sqlString.append("WHERE rn > " + limitNode.getStart() + " AND " +
                    "rn <= " + (limitNode.getStart() + limitNode.getCount()));
        } else if (limitType == LQLimitNode.TYPE_ROWNUM) {
            // A non-zero start needs an extra level that captures rownum as rn after ordering. For
            // example, start 20 and count 10 keep rn > 20 AND rn <= 30.
            if (limitNode.getStart() > 0) {
                sqlString.append("SELECT *");
                sqlString.append(" FROM (");
                sqlString.append("SELECT R.*");
                sqlString.append(", rownum rn");
                sqlString.append(" FROM (");
                sqlString.append(SELECT_clause);
                sqlString.append("\n" + FROM_clause);
                if (WHERE_clause.length() > 0) {
                    sqlString.append("\n" + WHERE_clause);
                }

                if (GROUPBY_clause.length() > 0) {
                    sqlString.append("\n" + GROUPBY_clause);
                }

                if (HAVING_clause.length() > 0) {
                    sqlString.append("\n" + HAVING_clause);
                }

                if (ORDERBY_clause.length() > 0) {
                    sqlString.append(ORDERBY_clause);
                }
                sqlString.append(") R) WHERE rn > " + limitNode.getStart() + " AND rn <= " +
                        (limitNode.getStart() + limitNode.getCount()));
            } else {
                // A zero start only caps the ordered inner query; for example, count 20 gives
                // rownum <= 20.
                sqlString.append("SELECT *");
                sqlString.append(" FROM (");
                sqlString.append(SELECT_clause);
                sqlString.append("\n" + FROM_clause);
                if (WHERE_clause.length() > 0) {
                    sqlString.append("\n" + WHERE_clause);
                }

                if (GROUPBY_clause.length() > 0) {
                    sqlString.append("\n" + GROUPBY_clause);
                }

                if (HAVING_clause.length() > 0) {
                    sqlString.append("\n" + HAVING_clause);
                }

                if (ORDERBY_clause.length() > 0) {
                    sqlString.append(ORDERBY_clause);
                }
                sqlString.append(") WHERE rownum <= " + (limitNode.getCount()));
            }
        }

        return sqlString.toString();
    }

    /**
     *    Performs heuristic optimization on each subquery of a global query.
     */
    public static void basicOptimization(GlobalQuery gq) throws SQLException {
        // Runs only the heuristic pass on every subquery, with no forced local execution and no
        // statement. No cost optimization, grouping or execution tree is built.
        Optimizer opt = new Optimizer(gq, false, null);
        ArrayList<SubQuery> sqs = gq.getSubQueries();
        for (int i=0; i<sqs.size(); i++) {
            SubQuery sq = sqs.get(i);
            opt.heuristicOptimization(sq);
        }
    }
}
