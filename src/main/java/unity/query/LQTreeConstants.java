/*
 * Integer codes shared across the logical query tree: node types for relational, DML and DDL
 * nodes, expression node kinds, join and operator codes, interval units, plus heuristic cost
 * parameters. Node classes set their type field to one of these and other code compares it with
 * ==, as LQSubQueryNode does with SUBQUERY, so codes within one group must stay distinct. Each
 * group sits in its own numeric range, from 1–25 for plan and DML nodes up to 10000–10019 for
 * interval units.
 */
package unity.query;

// number corresponding to type
public interface LQTreeConstants
{
	int PROJECTION = 1;
	int SELECTION = 2;
	int PRODUCT = 3;
	int ORDERBY = 4;
	int GROUPBY = 5;
	int TABLE = 6;
	int AS_TABLE = 7;
	int CONDITION = 8;
	int HAVING = 9;
	int UNION = 10;
	int INTERSECTION = 11;
	int DIFFERENCE = 12;
	int BAG_UNION = 13;
	int BAG_INTERSECTION = 14;
	int BAG_DIFFERENCE = 15;
	int DUPLICATE_ELIMINATION = 16;
	int SUBQUERY = 17;
	int LIMIT = 18;
	
	// dml nodes
	int DELETE = 20;
	int UPDATE = 21;
	int INSERT = 22;
    int INSERT_INTO = 23;
    int NONPARSE = 24;
    int UPSERT = 25;

	// ddl nodes
	int CREATE_VIEW = 50;
	int CREATE_INDEX = 51;
	int DROP_TABLE = 60;
	int DROP_INDEX = 61;
	
	// lqexpressnode types
	int IDENTIFIER = 100;
	int STRING = 101;
	int FUNCTION = 102;
	int AS_IDENTIFIER = 103;
	int INTEGER = 104;
	int REAL = 105;
	int ADD = 106;
	int MULT = 107;
	int ARITH_OP = 108;
	int MULT_OP = 109;
	int OR = 110;
	int AND = 111;
	int NOT = 112;
	int IN = 113;
    int COMPARISON_OP = 114;
	int TABLE_IDENTIFIER = 115;
    int UNKNOWN = 116;
    int SQLPATTERN = 117;
    int XOR = 118;
    int BETWEEN = 119;
    int EXPRESSION = 120;  // for quoted expressions inside functions
    int XNOR = 121;

    // Function classes
    int DISTINCTAGGREGATEFUNCTION = 124;
    int AGGREGATEFUNCTION = 125;
    int ARITHMETICFUNCTION = 126;
    int CONSTANTEXPRESSION = 127;
    int MATCHFUNCTION = 128;
    int NPFUNCTION=129;
    int ISCOMPARE=130;
    int NULL=131;
    int DEFAULT=132;
    int CASE=133;
    int EXPRLIST=134;
    int EXISTS=135;
    int DATE=140;
    int TIME=141;
    int TIMESTAMP=142;
    int INTERVAL=143;
	
    // note - LONG and BOOLEAN are internal types only used in the evaluation of Algebraic types have no corresponding String Literal
	int PARAMETER = 145;
 	int LONG = 150;
	int BOOLEAN = 151;

	// combine nodes
	int MERGE = 200;
	int CROSSPRODUCT = 201;
	int RIGHTOUTERJOIN = 202;
	int LEFTOUTERJOIN = 203;
	int FULLOUTERJOIN = 204;
	int INNERJOIN = 205;
	int APPEND = 206;
	int JOIN = 207;

	// code for operators
	int MERGEJOIN = 300;
	int DYNAMICHASHJOIN = 301;
	int DISTRIBUTEDJOIN = 302;
	int EARLYHASHJOIN = 303;
	int EARLYHASHJOIN_NOBUFFER = 304;
	int NESTEDLOOPJOIN = 305;
	int DISTRIBUTEDJOIN_PUSHDOWNDATA = 306;
	/**
	 * MINIMUM_JOIN_BUFFER_SIZE is a size rather than a type code, so its value of 1000 is not kept
	 * apart from the other constants.
	 */
	int BIGDECIMAL = 401;
	int MINIMUM_JOIN_BUFFER_SIZE = 1000;
	
	// INTERVAL times
 	int INTERVAL_YEAR = 10000;
 	int INTERVAL_QUARTER = 10001;
 	int INTERVAL_MONTH = 10002;
 	int INTERVAL_WEEK = 10003;
 	int INTERVAL_DAY = 10004;
 	int INTERVAL_HOUR = 10005;
 	int INTERVAL_MINUTE = 10006;
 	int INTERVAL_SECOND = 10007;
 	int INTERVAL_MICROSECOND = 10008;
 	int INTERVAL_YEAR_MONTH = 10009;
 	int INTERVAL_DAY_HOUR = 10010;
 	int INTERVAL_DAY_MINUTE = 10011;
 	int INTERVAL_DAY_SECOND = 10012;
 	int INTERVAL_DAY_MICROSECOND = 10013;
 	int INTERVAL_HOUR_MINUTE = 10014;
 	int INTERVAL_HOUR_SECOND = 10015;
 	int INTERVAL_HOUR_MICROSECOND = 10016;
 	int INTERVAL_MINUTE_SECOND = 10017;
 	int INTERVAL_MINUTE_MICROSECOND = 10018;
 	int INTERVAL_SECOND_MICROSECOND = 10019;


    // the statistic information and heuristic cost parameters
    double HASH_JOIN_SETUP_COST = 200.0;
    /**
     * Per-row evaluation cost; a union of 300 and 200 input rows costs (300 + 200) * 1.0 = 500.0.
     */
    double PREDICATE_EVALUATE_COST = 1.0;
    double ROW_PROJECTION_COST = 5.0;
    double ROW_REMOTE_RETRIEVE_COST_PER_BYTE = 0.4;
    double ROW_IO_COST_PER_BYTE = 0.005;
    double FIXED_REMOTE_COST = 3000;
    int SERVER_EXECUTION_FACTOR = 10;
    int DEFAULT_ROW_COUNT = 1000;
    /**
     * A projection column without a known field size is counted as DEFAULT_ROW_SIZE/100, that is
     * 10 bytes, so three such columns give a tuple size of 30.
     */
    int DEFAULT_ROW_SIZE = 1000;

}
