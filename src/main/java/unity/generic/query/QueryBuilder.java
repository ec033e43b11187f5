package unity.generic.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.query.GQFieldRef;
import unity.query.LQCondNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQSelNode;
import unity.query.LQTreeConstants;

/**
 * Walks a logical query tree and fills a WebQuery. Children (FROM first) are built before their
 * parent, so the table is known when the projection is built. A subclass overrides the build
 * methods of what its source supports; the others throw SQLException, so Unity runs the query.
 * A WHERE part the source cannot evaluate is kept in residual for WebQuery.filter.
 */
public class QueryBuilder implements LQTreeConstants {

	protected String serverURL;
	protected LQNode startNode;
	protected LQProjNode firstProj; // Outermost projection.
	protected SourceTable table; // Table set by buildFrom.
	protected boolean fromSeen;
	protected ArrayList<LQCondNode> residual = new ArrayList<LQCondNode>();
	private boolean limited;

	public QueryBuilder(String serverURL, LQNode root) {
		this.serverURL = serverURL;
		startNode = root;
		// Follows only first children from the root. firstProj stays null if no projection lies on
		// that path.
		for (LQNode n = root; n != null && firstProj == null; n = n.getChild(0)) {
			if (n.getType() == PROJECTION) {
				firstProj = (LQProjNode) n;
			}
		}
	}

	/**
	 * Builds the children of a node, then the node.
	 */
	protected void processNode(WebQuery query, LQNode node) throws SQLException {
		// Post-order: children first. The FROM table is then set before any selection, projection
		// or order by above it is built.
		for (int i = 0; i < node.getNumChildren(); i++) {
			processNode(query, node.getChild(i));
		}
		switch (node.getType()) {
		case PROJECTION:
			buildProjection((LQProjNode) node, query);
			break;
		case SELECTION:
			buildSelection((LQSelNode) node, query);
			break;
		case ORDERBY:
			buildOrderBy((LQOrderByNode) node, query);
			break;
		case TABLE:
			buildFrom(node, query);
			break;
		case LIMIT:
			// Set before the limit is built. Any condition handled after this point is rethrown by
			// keep instead of being kept.
			limited = true;
			if (residual.isEmpty()) {
				buildLimit((LQLimitNode) node, query);
			} else {
				// Once a WHERE part is left for the engine, the limit is not given to the source.
				// It is stored on the query instead.
				query.limit = (LQLimitNode) node;
			}
			break;
		default:
			throw notSupported(node);
		}
	}

	/**
	 * Builds a condition: each part of an AND with buildExpression.
	 */
	protected void buildCondition(LQCondNode condition, WebQuery query) throws SQLException {
		// An AND is split so that each conjunct can be kept on its own when the source rejects it.
		// Any other node goes whole to buildExpression.
		if (condition.getType() == AND) {
			for (int i = 0; i < condition.getNumChildren(); i++) {
				buildCondition((LQCondNode) condition.getChild(i), query);
			}
		} else {
			try {
				buildExpression(condition, query);
			} catch (SQLException e) {
				keep(condition, query, e);
			}
		}
	}

	/**
	 * Keeps a WHERE part the source cannot evaluate, so the rows are filtered by the engine's
	 * predicate; rethrows e if the part must not reach Unity or lies above a LIMIT.
	 */
	protected void keep(LQNode condition, WebQuery query, SQLException e) throws SQLException {
		// A TranslateException is always rethrown, as is anything that is not a condition node.
		if (e instanceof TranslateException || limited || !(condition instanceof LQCondNode)) {
			throw e;
		}
		residual.add((LQCondNode) condition);
		// The query shares this list, so parts kept later show up there too.
		query.residual = residual;
	}

	/**
	 * Returns the column name of a field reference, or the text of any other content.
	 */
	protected String getFieldName(Object content) {
		// A field reference with no field falls back to its text.
		if (content instanceof GQFieldRef && ((GQFieldRef) content).getField() != null) {
			return ((GQFieldRef) content).getField().getColumnName();
		}
		return content.toString();
	}

	protected void buildProjection(LQProjNode node, WebQuery query) throws SQLException {
		throw notSupported(node);
	}

	protected void buildExpression(LQCondNode condition, WebQuery query) throws SQLException {
		throw notSupported(condition);
	}

	protected void buildSelection(LQSelNode node, WebQuery query) throws SQLException {
		throw notSupported(node);
	}

	protected void buildOrderBy(LQOrderByNode node, WebQuery query) throws SQLException {
		throw notSupported(node);
	}

	protected void buildFrom(LQNode node, WebQuery query) throws SQLException {
		throw notSupported(node);
	}

	protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException {
		throw notSupported(node);
	}

	private static SQLException notSupported(LQNode node) {
		return new SQLException("Not supported by the source: " + node);
	}
}
