/*
 * Base class for the engine's pull-style operators. A caller calls init(), then calls next(result)
 * until it returns false, then calls close(), which closes every input recursively. It tracks rows
 * output and I/O bytes for debug output. It answers cost, I/O and row estimates from the attached
 * logical query node, or 0 when there is none.
 */
package unity.operators;

import java.io.Serializable;
import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.SubQuery;
import unity.util.StringFunc;

public abstract class Operator implements Serializable {
	
	private static final long serialVersionUID = -7339525487884723365L;
	/**
	 * Child operators in input order; null for a leaf, in which case numInputs is 0.
	 */
	protected Operator[] input;
	protected int numInputs;
	protected Relation outputRelation;
	protected LQNode queryNode;
	
	/**
	 * Memory budget given at construction; subclasses decide how to use it.
	 */
	protected long MEMORY_SIZE_IN_BYTES;
	
	protected long rowsOut;
	protected long IOBytes;
	
	protected SubQuery subquery;
	
	public Operator() {
		this(null, 0);
	}
	
	public Operator(Operator[] in, long memSizeInBytes) {
		if (in == null) {
			numInputs = 0;
		} else {
			numInputs = in.length;
		}
		input = in;
		MEMORY_SIZE_IN_BYTES = memSizeInBytes;
		
		rowsOut = 0;
		IOBytes = 0;
	}
	
	public abstract void init() throws SQLException;
	/**
	 * Fills result with the next row and returns true, or returns false once the operator is
	 * exhausted.
	 */
	public abstract boolean next(Tuple result) throws SQLException;
	
	/**
	 * Subclasses that override this call super.close() so their inputs are closed too.
	 */
	public void close() throws SQLException {
		for (int i = 0; i < numInputs; i++) {
			input[i].close();
		}
		
		if (UnityDriver.DEBUG) {
			System.out.println("Operation: " + this.toString() + " Rows output: " + rowsOut + " IO bytes: " + IOBytes );
		}
	}
	
	public void setOutputRelation(Relation r) {
		outputRelation = r;
	}
	
	public Relation getOutputRelation() {
		return outputRelation;
	}
	
	/**
	 * Row size in bytes from the output relation, or 0 when no relation has been set.
	 */
	public int getRowSize() {
		if (outputRelation == null) return 0;
		
		return outputRelation.calculateSize();
	}
	
	protected void incrementRowsOut() {
		rowsOut++;
	}
	
	protected void incrementRowsOut(int n) {
		rowsOut += n;
	}
	
	protected void incrementIOBytes(long n) {
		IOBytes += n;
	}
	
	public long getRowsOutput() {
		return rowsOut;
	}
	
	public long getIOBytes() {
		return IOBytes;
	}
	
	public Operator getChild(int i) {
		return input[i];
	}
	
	public int numChildren() {
		return numInputs;
	}
	
	/**
	 * Prints the operator tree with three spaces of indent per level, each operator before its
	 * inputs.
	 */
	public static void printTree(Operator root, int depth) {
		if (root == null) return;
		
		System.out.println(StringFunc.spaces(depth*3) + root.toString());
		if (root.input == null) return;
		
		int newDepth = depth+1;
		for (int i = 0; i < root.input.length; i++) {
			printTree(root.input[i], newDepth);
		}
	}
	
	/**
	 * Name of the database that the attached query node runs against, or null when no node is
	 * attached.
	 */
	public String getSource() {
		if (queryNode != null)
			return queryNode.getDatabase().getName();
		else return null;
	}
	
	public double getCost() {
		if (queryNode != null)
			return queryNode.getCost();
		else return 0;
	}
	
	public double getIO() {
		if (queryNode != null)
			return queryNode.getIO();
		else return 0;
	}
	
	public long getRows() {
		if (queryNode != null)
			return queryNode.getRows();
		else return 0;
	}
	
	public abstract String getName();
	public abstract String getDescription();
	
	public LQNode getQueryNode() {
		return queryNode;
	}
	
	public void setQueryNode(LQNode queryNode) {
		this.queryNode = queryNode;
	}
	
	public SubQuery getSubquery() {
		return subquery;
	}
	
	public void setSubquery(SubQuery subquery) {
		this.subquery = subquery;
	}
}
