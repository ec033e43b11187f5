package ralnozo.query;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import ralnozo.conn.ServerConnection;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.generic.query.QueryBuilder;
import unity.generic.query.WebQuery;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.util.StringFunc;

/**
 * Converts the logical query plan to a Ralnozo query.
 *
 */
public class RalnozoBuilder extends QueryBuilder {

    private String password; // Ralnozo password.
    private ServerConnection conn; // Server connection.

    /**
     * Constructs a Ralnozo query from the logical query plan.
     *
     * @param serverURL Server URL.
     * @param password Ralnozo password.
     * @param conn Server connection.
     * @param queryTree Logical query plan.
     */
    public RalnozoBuilder(String serverURL, String password, ServerConnection conn, LQNode queryTree) {
        super(serverURL, queryTree);
        this.password = password;
        this.conn = conn;
    }

    /**
     * Create query based on logical query plan.
     *
     * @return Ralnozo query.
     * @throws SQLException thrown if there is an error parsing query.
     */
    public RalnozoQuery toQuery() throws SQLException {
        LQNode currentNode = startNode;
        RalnozoQuery query = new RalnozoQuery("");
        processNode(query, currentNode);
        return query;
    }

    /**
     * Build a Projection.
     *
     * @param node A projection node.
     * @param query Container to be built.
     * @throws SQLException Thrown if there was an error parsing query.
     */
    @Override
    protected void buildProjection(LQProjNode node, WebQuery query) throws SQLException {
        // Only the outermost projection is translated; any later projection node reaching here is
        // skipped so it cannot overwrite the relation and columns already set.
        if (node != firstProj) {
            return;
        }
        boolean selectAll = node.isSelectAll();
        RalnozoQuery q = (RalnozoQuery) query;
        query.setProjection(node);
        Attribute attr[] = null;
        HashMap<String, LQExprNode> fields = null;
        if (selectAll) {
            node.setSelectAll(true);
        } else {
            ArrayList<LQExprNode> expressions = node.getExpressions();
            fields = new HashMap<>();
            for (LQExprNode field : expressions) {
                // An AS_IDENTIFIER node wraps the real expression, so its first child is examined
                // instead.
                if (field.getType() == AS_IDENTIFIER) {
                    field = (LQExprNode) field.getChild(0);
                }
                if (field.getType() == ARITHMETICFUNCTION) {
                    throw new SQLException("Expressions in projection are not supported.");
                }
                if (field.getType() == STRING || field.getType() == INTEGER || field.getType() == REAL) {
                    continue; // A constant, such as in SELECT 1 FROM t, is computed by the projection.
                }
                if (field.getType() == EXPRESSION) {
                    field = (LQExprNode) field.getContent();
                    throw new SQLException("Expressions in projection are not supported.");
                }
                // A qualified identifier keeps only its last component as the key, so a field
                // looked up with a table prefix still matches the bare column name below.
                String[] components = StringFunc.divideId(field.toString());
                String name = components[0];
                if (components.length > 1) {
                    name = components[components.length - 1];
                }
                fields.put(name, field);
            }
            for (LQCondNode c : residual) {
                addFields(c, fields); // The rows carry the fields the engine filters on.
            }
            // Attributes are filled in the table's own field order, not in the order the
            // projection lists them. A projected name that matches no table field leaves a
            // trailing null slot in attr.
            Iterator<SourceField> it = table.fieldIterator();
            attr = new Attribute[Math.max(expressions.size(), fields.size())];
            int pos = 0;
            while (it.hasNext()) {
                SourceField sf = it.next();
                String fieldName = sf.getColumnName();
                LQExprNode field = fields.get(fieldName);
                if (field == null) {
                    // Retries with the column name wrapped in double quotes, since the projection
                    // may have been written with a quoted identifier.
                    field = fields.get(StringFunc.delimitName(fieldName, '\"'));
                }
                if (field == null) {
                    continue;
                }
                GQFieldRef fref = (GQFieldRef) field.getContent();
                attr[pos++] = new Attribute(fieldName, sf.getDataType(), sf.getColumnSize(), fref);
            }
        }
        // When selectAll is true, attr is still null here, so the Relation is built from a null
        // array.
        Relation r = new Relation(attr);
        query.setTableRelation(r);
        r.setProperty("name", table.getTableName());
        query.setRelation(r);
        // The child's output relation is set to the same Relation the query returns, so the
        // operators below the projection see the table's columns.
        node.getChild(0).setOutputRelation(r);
        if (!selectAll) {
            // Iterates a HashMap, so both the column order sent to the server and the order of
            // projNames follow hash order, not the SELECT list.
            Collection<LQExprNode> vals = fields.values();
            Iterator<LQExprNode> iter = vals.iterator();
            String columns = "";
            Boolean first = true;
            SourceTable srcTable = q.getSchemaTable();
            // Used to swap each projected column name for its ordinal position, which is how the
            // columns parameter addresses fields.
            ArrayList<SourceField> srcFields = srcTable.getSourceFieldsByPosition(); // Get fields by position.
            ArrayList<String> projNames = new ArrayList<>();
            String tableName = "";
            while (iter.hasNext()) {
                GQFieldRef fRef = (GQFieldRef) iter.next().getContent();
                String name = StringFunc.removeAllQuotes(fRef.getField().getColumnName());
                GQTableRef tref = fRef.getTable();
                if (tref == null) {
                    throw new SQLException("ERROR: Invalid field name supplied.  Verify that the table name/alias and field name is correct.  Field: " + name);
                }
                SourceTable sourceTable = tref.getTable();
                if (sourceTable != null) {
                    tableName = StringFunc.removeAllQuotes(sourceTable.getTableName());
                    // Slashes in the table name become dots in the columns parameter, so a table
                    // named A/B yields columns like A.B.3.
                    tableName = tableName.replaceAll("/", ".");
                }
                projNames.add(name);  // Projection name.
                // The date column comes back with every row, so it is recorded in projNames but
                // never requested in columns.
                if (name.equals("0") || name.equals("Date")) {
                    continue; // 0 and Date are not added to the columns parameter.
                }
                // No break after a match, so if names repeat, the last matching position wins. A
                // name with no match stays as text.
                for (int i = 0; i < srcFields.size(); i++) {
                    if (name.equals(srcFields.get(i).getColumnName())) {  // Address by position.
                        name = "" + i;
                    }
                }
                String column = tableName + "." + name;
                if (!first) {
                    columns += ",";
                }
                columns += column;
                first = false;
            }
            q.setProjNames(projNames); // Projections names.
            // A column list switches the request to the multisets endpoint; a select-all, or only
            // Date, keeps the datasets URL set by buildFrom.
            if (!columns.isEmpty()) {
                query.setURL("https://" + serverURL + "/multisets.csv");
                query.setParameter("columns", columns);
            }
        }
    }

    /**
     * Adds the identifiers of a condition to the fields, keyed by their last name component.
     */
    private void addFields(LQNode n, HashMap<String, LQExprNode> fields) {
        if (n.getType() == IDENTIFIER) {
            String[] components = StringFunc.divideId(n.toString());
            fields.putIfAbsent(components[components.length - 1], (LQExprNode) n);
        }
        for (int i = 0; i < n.getNumChildren(); i++) {
            addFields(n.getChild(i), fields);
        }
    }

    /**
     * Returns the unquoted field name of an identifier node, or null when the node has no content.
     */
    private String getUnquotedFieldName(LQExprNode n) {
        Object o = n.getContent();
        if (o == null) {
            return null;
        }
        return StringFunc.removeAllQuotes(getFieldName(o));
    }

    /**
     * Build condition.
     *
     * @param condition Condition to convert.
     * @param query Query to store results of conversion.
     * @throws SQLException Thrown if there was an error.
     */
    @Override
    protected void buildExpression(LQCondNode condition, WebQuery query) throws SQLException {
        int type = condition.getType();
        // Only COMPARISON_OP conditions are accepted, and then only the five comparison operators
        // below; anything else ends the build with an exception.
        if (type != COMPARISON_OP) {
            throw new SQLException("Condition not supported: " + condition.toString());
        }
        LQNode left = condition.getChild(0);
        LQNode right = condition.getChild(1);
        String op = (String) condition.getContent();
        if (!op.equals("=")
                && !op.equals("<=")
                && !op.equals(">=")
                && !op.equals("<")
                && !op.equals(">")
                ) {
            throw new SQLException("Operator " + op + " is not supported.");
        }
        String idenName;
        int ltype = left.getType();
        int rtype = right.getType();
        // Covers an identifier on the left compared with a literal or parameter on the right. Only
        // the date field, named Date or 0, may be filtered, and the filter becomes trim_start and
        // trim_end bounds.
        if (ltype == IDENTIFIER
                && (rtype == CONSTANTEXPRESSION
                || rtype == STRING
                || rtype == INTEGER
                || rtype == REAL
                || rtype == DATE
                || rtype == TIME
                || rtype == TIMESTAMP
                || rtype == PARAMETER)) {
            idenName = getUnquotedFieldName((LQExprNode) left);  // To decide whether it is Date field name
            if (idenName == null || (!idenName.equals("Date") && !idenName.equals("0"))) {
                throw new SQLException("Identifier not supported: " + idenName + ". Ralnozo only supports Date");
            }
            String val;
            // DATE, TIME and TIMESTAMP nodes carry their value in the reference rather than the
            // content, and a PARAMETER node is a bound Parameter whose value is read directly.
            if (rtype != DATE && rtype != TIME && rtype != TIMESTAMP) {
                if (rtype == PARAMETER) {
                    val = ((Parameter) right.getContent()).getValue().toString();
                } else {
                    val = right.getContent().toString();
                }
            } else {
                val = (String) right.getReference();
            }
            val = StringFunc.removeQuotes(val);
            val = checkDate(val);
            // Strict bounds become inclusive ones by moving one day, for example Date < 2020-03-01
            // gives trim_end 2020-02-29.
            if (op.equals("<")) {
                query.setParameter("trim_end", addToDate(val, -1));  // < date
            } else if (op.equals(">")) {
                query.setParameter("trim_start", addToDate(val, 1));  // > date
            } else if (op.equals("<=")) {
                query.setParameter("trim_end", val);  // <= date
            } else if (op.equals(">=")) {
                query.setParameter("trim_start", val);  // >= date
            } else if (op.equals("=")) {
                // Equality pins both bounds to the same day. A later condition on the same bound
                // replaces the earlier value.
                query.setParameter("trim_start", val);  // = date
                query.setParameter("trim_end", val);
            }
        } else if (rtype == IDENTIFIER
                && (ltype == CONSTANTEXPRESSION
                || ltype == STRING
                || ltype == INTEGER
                || ltype == REAL
                || ltype == DATE
                || ltype == TIME
                || ltype == TIMESTAMP
                || ltype == PARAMETER)) {
            idenName = getUnquotedFieldName((LQExprNode) right);  // To decide whether it is Date field name
            if (idenName == null || (!idenName.equals("Date") && !idenName.equals("0"))) {
                throw new SQLException("Identifier not supported: " + idenName + ". Ralnozo only supports Date");
            }
            String val;
            if (ltype != DATE && ltype != TIME && ltype != TIMESTAMP) {
                if (ltype == PARAMETER) {
                    val = ((Parameter) left.getContent()).getValue().toString();
                } else {
                    val = left.getContent().toString();
                }
            } else {
                val = (String) left.getReference();
            }
            val = StringFunc.removeQuotes(val);
            val = checkDate(val);
            if (op.equals("<")) {
                query.setParameter("trim_start", addToDate(val, 1));  // date < day
            } else if (op.equals(">")) {
                query.setParameter("trim_end", addToDate(val, -1));  // date > day
            } else if (op.equals("<=")) {
                query.setParameter("trim_start", val);  // date <= day
            } else if (op.equals(">=")) {
                query.setParameter("trim_end", val);  // date >= day
            } else if (op.equals("=")) {
                query.setParameter("trim_start", val);  // date = day
                query.setParameter("trim_end", val);
            }
        } else {
            throw new SQLException("Expression not supported: " + condition.toString());
        }
    }

    /**
     * Rejects values that don't start with a yyyy-MM-dd date and normalises the rest, so 2020-3-5
     * becomes 2020-03-05. The parse is lenient, so an out-of-range day such as 2020-02-30 rolls
     * over to 2020-03-01 instead of failing.
     */
    private String checkDate(String date) throws SQLException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date testDate = null;
        try {
            testDate = dateFormat.parse(date);
        } catch (ParseException e) {
            throw new SQLException("Incorrect date format: " + date);
        }
        return dateFormat.format(testDate);
    }

    /**
     * Expects the normalised yyyy-MM-dd text from checkDate. Calendar months are zero-based, hence
     * the minus one, and adding days crosses month and year ends, so 2020-12-31 plus 1 gives
     * 2021-01-01. Time-of-day fields keep the current time, but only the date is formatted.
     */
    private String addToDate(String date, int val) {
        String dateSplit[] = date.split("-");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]) - 1, Integer.parseInt(dateSplit[2]));
        cal.add(Calendar.DAY_OF_YEAR, val);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(cal.getTime());
    }

    /**
     * Build a Selection. Selections will result in calls to buildCondition to
     * build the necessary conditions.
     *
     * @param node A selection node.
     * @param query Container to be built.
     * @throws SQLException Thrown if there was a error building the query.
     */
    @Override
    protected void buildSelection(LQSelNode node, WebQuery query) throws SQLException {
        LQCondNode condition = node.getCondition();
        buildCondition(condition, query);
    }

    /**
     * Build an Order By.
     *
     * @param node An order by node.
     * @param query Container to be built.
     * @throws SQLException Thrown if there was a error building the query.
     */
    @Override
    protected void buildOrderBy(LQOrderByNode node, WebQuery query) throws SQLException {
        // The server takes a single sort_order, so only one key is allowed, and it must be a plain
        // identifier naming the date field.
        if (node.getOrderNumChildren() > 1) {
            throw new SQLException("ORDER BY only supports sorting on one field.");
        }
        LQNode orderByExpr = node.getOrderChild(0);
        if (orderByExpr.getType() != IDENTIFIER) {
            throw new SQLException("ORDER BY only supports sorting on one field with no expressions.");
        }

        String fieldName = ((GQFieldRef) orderByExpr.getContent()).toString();
        fieldName = fieldName.replaceAll("\"", "");
        if (! (fieldName.equals("0") || fieldName.equalsIgnoreCase("Date"))) {
            throw new SQLException("ORDER BY only supports sorting on the Date or 0 field.");
        }
        // Sent lower-cased, for example asc or desc.
        String sqlDirection = node.getDirection(0).toLowerCase();

        query.setParameter("sort_order", sqlDirection);
    }

    @Override
    protected void buildFrom(LQNode node, WebQuery query) throws SQLException {
        // fromSeen stays set after the first table, so a second FROM source, as a join would
        // produce, is rejected.
        if (fromSeen) {
            throw new SQLException(
                    "Two tables were received. The driver only supports single table queries."
            );
        }
        fromSeen = true;

        GQTableRef tref = (GQTableRef) node.getContent();
        String delimitedTableName = tref.getTable().getTableName();
        String tableName = delimitedTableName.replaceAll("\"", "");
        table = tref.getTable();
        String url = "https://" + serverURL + "/datasets/" + tableName + ".csv";
        query.setURL(url); // Set Ralnozo URL.

        // Schema lookups use the quoted table name. An unknown table is added to the schema once
        // using the password, and the first match is used. If that lookup still finds nothing,
        // gsTables is null and this fails.
        GlobalSchema schema = conn.getSchema();
        SourceTable schemaTable = null; // Get Schema table.
        ArrayList<AnnotatedSourceTable> tables = schema.findTable(StringFunc.idHashKey(new String[]{delimitedTableName}));
        if (tables == null) {
            GlobalSchema gs = conn.addToSchema(tableName, serverURL, password);
            ArrayList<AnnotatedSourceTable> gsTables = gs.findTable(StringFunc.idHashKey(new String[]{delimitedTableName}));
            schemaTable = gsTables.get(0);
        } else {
            schemaTable = tables.get(0);
        }
        ((RalnozoQuery) query).setSchemaTable(schemaTable); // Save Schema table in query.
    }

    /**
     * Build a LIMIT.
     *
     * @param node A limit node.
     * @param query Container to be built.
     * @throws SQLException Thrown if there was a error building the query.
     */
    @Override
    protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException {
        if (node.hasOffset()) {
            throw new SQLException("OFFSET was received. The driver only supports LIMIT.");
        }
        // Only a row count is passed; any offset has already been rejected.
        query.setParameter("rows", "" + node.getCount());
    }

    /**
     * Return the query string.
     *
     * @return The query string.
     * @throws SQLException Thrown if there was an error parsing query.
     */
    public String toQueryString() throws SQLException {
        return toQuery().toString();
    }

    /**
     * Returns the query string, or an empty string if it cannot be built.
     *
     * @return String
     */
    @Override
    public String toString() {
        // Any failure is printed and turned into an empty string, so callers of toString cannot
        // tell a failed build from an empty query.
        try {
            return toQueryString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
