/*
 * Parses SQL with GlobalParser against a global schema loaded once from the TestSources databases.
 * It then walks the logical query tree or update object it returns, checking node order, shared
 * expression objects, subqueries, joins, generated SQL and error messages. The schema is given a
 * second NATION, in PartDB, so an unqualified Nation is ambiguous. Implementing LQTreeConstants
 * lets the tests name node types such as PROJECTION directly. root() wraps the common
 * parse-and-take-root step, and every statement handed to the parser ends with ";".
 */
package unity.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unity.TestSources;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.GlobalSchema;
import unity.jdbc.UnityConnection;
import unity.query.*;

/** The logical trees GlobalParser builds for the statement forms, and its errors. */
public class GlobalParserTest implements LQTreeConstants {

	static GlobalSchema gs;

	@BeforeAll
	static void schema(@TempDir Path dir) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:unity://" + TestSources.make(dir, "gp"))) {
			// The schema is kept and used after its connection has closed.
			gs = ((UnityConnection) c).getGlobalSchema();
		}
		// a second NATION, in PartDB: the unqualified name is then ambiguous
		AnnotatedSourceTable t = new AnnotatedSourceTable(null, "PUBLIC", "NATION", null, new HashMap<>(), null);
		t.setParentDatabase(gs.getDB("PartDB"));
		gs.addTableIdentifier(t);
	}

	static LQNode root(String sql) throws SQLException {
		return new GlobalParser(false, true).parse(sql + ";", gs).getLogicalQueryTree().getRoot();
	}

	@Test
	public void selectBlockTree() throws Exception {
		// The tree is checked from the root down: projection, limit, order by, HAVING selection,
		// group by, WHERE selection, table projection, table.
		GlobalQuery gq = new GlobalParser(false, true).parse("SELECT n_regionkey r, COUNT(*), UPPER(n_name) FROM OrderDB.Nation"
				+ " WHERE n_nationkey > ? GROUP BY n_regionkey, UPPER(n_name) HAVING COUNT(*) > 1 ORDER BY r DESC LIMIT 2 OFFSET 1;", gs);
		LQProjNode proj = (LQProjNode) gq.getLogicalQueryTree().getRoot();
		LQLimitNode lim = (LQLimitNode) proj.getChild(0);
		// LIMIT 2 OFFSET 1 gives start 1 and count 2.
		assertEquals(1, lim.getStart());
		assertEquals(2, lim.getCount());
		LQOrderByNode ob = (LQOrderByNode) lim.getChild(0);
		// ORDER BY r resolves the alias to the very expression object of the first select item,
		// not to a copy.
		assertSame(proj.getExpressions().get(0).getChild(0), ob.getExprList().get(0));
		assertEquals("DESC", ob.getDirection(0));
		LQSelNode having = (LQSelNode) ob.getChild(0);
		assertTrue(having.bHavingCondition);
		LQGroupByNode gb = (LQGroupByNode) having.getChild(0);
		// COUNT(*) in HAVING and in the select list are one object, held in the group by's
		// function list.
		assertSame(gb.getFunctionList().get(0), having.getCondition().getChild(0));
		assertSame(gb.getFunctionList().get(0), proj.getExpressions().get(1));
		LQSelNode where = (LQSelNode) gb.getChild(0);
		// Parameter 1 refers to the right-hand side of n_nationkey > ?.
		assertSame(where.getCondition().getChild(1), gq.getParameter(1).getFieldRef().getReference());
		// the table's projection: the fields the query uses and the function its source computes
		LQProjNode pt = (LQProjNode) where.getChild(0);
		assertEquals("N_NATIONKEY, N_REGIONKEY, N_NAME, UPPER(N_NAME)", pt.toString().substring(9));
		GQTableRef t = (GQTableRef) pt.getChild(0).getContent();
		assertSame(pt.getChild(0), t.getNode());
		assertEquals("OrderDB", t.getParentDB().getName());
		// The count includes the main query; with two nested subqueries, below, it is 3.
		assertEquals(1, gq.getSubQueries().size());
		// DISTINCT: the duplicate elimination is above the projection, with ORDER BY and LIMIT
		LQNode d = root("SELECT DISTINCT n_name AS x FROM OrderDB.Nation ORDER BY x").getChild(0);
		assertEquals(DUPLICATE_ELIMINATION, d.getType());
		assertEquals(PROJECTION, d.getChild(0).getType());
	}

	@Test
	public void setOperationsSubqueriesAndJoins() throws Exception {
		LQNode u = root("SELECT p_name FROM Part UNION ALL SELECT s_name FROM Supplier ORDER BY 1");
		assertEquals("UNION ALL", u.getChild(0).generateSQL());
		assertEquals(2, u.getChild(0).getNumChildren());
		GlobalQuery gq = new GlobalParser(false, true).parse("SELECT p_name FROM Part P WHERE EXISTS (SELECT * FROM Supplier S"
				+ " WHERE S.s_suppkey = P.p_partkey) AND p_size IN (SELECT s_nationkey FROM Supplier);", gs);
		assertEquals(3, gq.getSubQueries().size());
		LQSelNode sel = (LQSelNode) gq.getLogicalQueryTree().getRoot().getChild(0); // a selection for each AND-ed part
		// EXISTS sits in the top selection and IN in the selection beneath it, as child 1 of that
		// condition.
		SubQuery exists = (SubQuery) sel.getCondition().getChild(0).getContent();
		SubQuery in = (SubQuery) ((LQSelNode) sel.getChild(0)).getCondition().getChild(1).getContent();
		// EXISTS refers to P.p_partkey of the outer query, so it is correlated; the IN subquery is
		// not.
		assertTrue(exists.isCorrelated());
		assertFalse(in.isCorrelated());
		// The outer query, first in the subquery list, is the parent.
		assertSame(gq.getSubQueries().get(0), exists.getParent());
		LQNode from = root("SELECT x.k FROM (SELECT p_partkey AS k FROM Part) x WHERE x.k > 1").getChild(0).getChild(0);
		// The derived table's output field takes its alias k.
		assertEquals("k", ((LQSubQueryNode) from).getSq().getOutputFieldReferences().get(0).getName());
		LQJoinNode j = (LQJoinNode) root("SELECT * FROM Part LEFT JOIN Supplier ON p_partkey = s_suppkey").getChild(0);
		assertTrue(j.isLeftOuterJoin() && !j.isRightOuterJoin());
		j = (LQJoinNode) root("SELECT a.p_name FROM Part a NATURAL JOIN Part b").getChild(0);
		// NATURAL JOIN equates every column with the same name; Part joined with itself pairs all
		// three of its columns.
		assertEquals("P_PARTKEY = P_PARTKEY AND P_NAME = P_NAME AND P_SIZE = P_SIZE", j.getCondition().toString());
	}

	@Test
	public void updatesAndPassThrough() throws Exception {
		GlobalParser p = new GlobalParser(false, true);
		GlobalUpdate gu = p.parseUpdate("INSERT INTO Part (p_partkey, p_name) VALUES (?, 'x' || 'y');", gs);
		// The ? is rendered as NULL in the base SQL, and the Part table places the statement in
		// PartDB.
		assertEquals("INSERT INTO \"PUBLIC\".\"PART\" (P_PARTKEY, P_NAME) VALUES (NULL, 'x' || 'y')", gu.generateBaseSQL());
		assertEquals("PartDB", gu.getDatabase().getDatabaseName());
		gu = p.parseUpdate("DELETE FROM Part WHERE p_partkey IN (SELECT o_custkey FROM Orders);", gs);
		// The subquery reads Orders from OrderDB, a different database, which makes it a global
		// subquery.
		assertTrue(gu.hasGlobalSubQuery());
		assertEquals(DELETE, gu.getType());
		gu = new GlobalParser(false, true).parseUpdate("UPDATE OrderDB.Nation SET n_name = 'Z' WHERE n_nationkey = 8;", gs);
		// The table is qualified by its schema and every name is quoted for the source.
		assertEquals("UPDATE \"PUBLIC\".\"NATION\" SET \"N_NAME\" = 'Z' WHERE \"PUBLIC\".\"NATION\".\"N_NATIONKEY\" = 8", gu.getSqlStmt());
		// The database qualifier is removed and the rest is passed on as written.
		assertEquals("CREATE TABLE T (a INT)", new GlobalParser(false, true).parseUpdate("CREATE TABLE OrderDB.T (a INT);", gs).getSqlStmt());
		gu = new GlobalParser(false, true).parseUpdate("CREATE UNIQUE INDEX i ON Part (p_name, p_size);", gs);
		assertEquals("CREATE UNIQUE INDEX i ON \"PUBLIC\".\"PART\" (\"P_NAME\", \"P_SIZE\")", gu.getSqlStmt());
		assertEquals(DROP_TABLE, new GlobalParser(false, true).parseUpdate("DROP TABLE IF EXISTS Part;", gs).getType());
		// #np followed by a database name passes the remaining text, unparsed, to that database.
		LQNPNode np = (LQNPNode) root("#np PartDB select 1 from part");
		assertEquals("PartDB", np.getDatabaseName());
		assertEquals("select 1 from part", np.getText());
		// EXPLAIN adds no node of its own; the root is the query's projection.
		assertEquals(PROJECTION, root("EXPLAIN SELECT p_name FROM Part").getType());
	}

	@Test
	public void wrongSqlNamesWhatIsWrong() {
		// Each case pairs bad SQL with a fragment its error message must contain; "Nation is
		// ambiguous" relies on the NATION added in schema(), and "used twice" on Part and PART
		// naming the same table.
		String[][] cases = { { "SELECT p_name FROM Part WHERE", "SQL syntax error" }, { "SELECT p_name FROM Nowhere", "Nowhere" },
				{ "SELECT nope FROM Part", "nope" }, { "SELECT p_name FROM Part a, Part b", "p_name is ambiguous" },
				{ "SELECT n_name FROM Nation", "Nation is ambiguous" }, { "SELECT x.p_name FROM Part", "x.p_name" },
				{ "SELECT p_name FROM Part WHERE COUNT(*) > 1", "COUNT" }, { "SELECT 1 FROM Part, PART", "used twice" } };
		for (String[] c : cases) {
			SQLException e = assertThrows(SQLException.class, () -> root(c[0]), c[0]);
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}
}
