/*
 * Reports JVM heap figures and hands out buffer sizes to the operators of a logical query plan.
 * allocateQueryMemory walks the plan with an explicit stack and gives ORDERBY and UNION nodes the
 * statement's sort buffer size. It collects JOIN nodes on the way, then gives each of them the
 * statement's join buffer size.
 */
package unity.operators;

import java.util.ArrayList;
import java.util.Stack;

import unity.jdbc.UnityDriver;
import unity.jdbc.UnityStatement;
import unity.query.LQNode;
import unity.query.LQTreeConstants;

public class MemoryManager {
	
	/**
	 * Wraps Runtime.freeMemory(): free heap inside the currently allocated total, not inside the
	 * maximum.
	 */
	public static long getFreeMemory() {
		Runtime rt = Runtime.getRuntime();
		
		return rt.freeMemory();
	}
	
	public static long getTotalMemory() {
		Runtime rt = Runtime.getRuntime();
		
		return rt.totalMemory();
	}
	
	public static long getMaxMemory() {
		Runtime rt = Runtime.getRuntime();
		
		return rt.maxMemory();
	}
	
	// Assigns the statement's sort and join buffer sizes to the sort, distinct and join nodes of the plan
	public static void allocateQueryMemory(LQNode root, ArrayList<LQNode> localQueryRootNodes, UnityStatement statement) {
		double FUDGE_FACTOR = 2.0;
		
		long JOIN_BUFFER_SIZE = statement.getJoinBufferSize();
		long SORT_BUFFER_SIZE = statement.getSortBufferSize();
		
		ArrayList<LQNode> joinNodes = new ArrayList<LQNode>();
		Stack<LQNode> opStack = new Stack<LQNode>();
		
		opStack.push(root);
		
		// Depth-first walk; a node's children are pushed only after it is visited, so skipping a
		// node also skips everything below it.
		while (!opStack.empty()) {
			LQNode curNode = opStack.pop();
			
			// A local query root runs at its source, so it and the nodes below it get no memory.
			if (localQueryRootNodes.contains(curNode)) continue;
			
			// Node type 207: join
			if (curNode.getType() == LQTreeConstants.JOIN) {
				joinNodes.add(curNode);
			}
			
			int tupleSize = curNode.tupleSize();
			int numTuples = curNode.numTuples();
			
			long requestedMemorySize = (long) (tupleSize * numTuples * FUDGE_FACTOR);
			
			// Node types 4 and 10: sort and distinct
			if (curNode.getType() == LQTreeConstants.ORDERBY || curNode.getType() == LQTreeConstants.UNION) {
				long memAllocated = SORT_BUFFER_SIZE;
				
				if (requestedMemorySize < memAllocated) {
					memAllocated = requestedMemorySize;
					numTuples *= FUDGE_FACTOR;
				} else {
					numTuples = (int) (memAllocated / tupleSize);
					if (numTuples < 1000) {
						numTuples = 1000;
					}
				}
				
				// Every sort or union node gets the full sort buffer size; the smaller request
				// estimate above doesn't change what is set.
				curNode.setMemorySize(SORT_BUFFER_SIZE);
			}
			
			for (int i = 0; i < curNode.getNumChildren(); i++) {
				opStack.push(curNode.getChild(i));
			}
		}
		
		// With no joins there is nothing left to assign.
		if (joinNodes.size() == 0) return;
		
		long memPerJoin = JOIN_BUFFER_SIZE;
		
		for (int i = 0; i < joinNodes.size(); i++) {
			LQNode n = joinNodes.get(i);
			
			int tupleSize = n.getChild(0).tupleSize();
			int numTuples = n.getChild(0).numTuples();
			
			// Computed in long before scaling, so large row counts don't overflow int. For
			// example, 100 bytes × 1000 rows × 2 gives 200000.
			long requestedMemorySize = (long) ((long) tupleSize * numTuples * FUDGE_FACTOR);
			
			// If the request exceeds the budget, the row estimate becomes budget divided by row
			// size, with a floor of MINIMUM_JOIN_BUFFER_SIZE; otherwise the estimate is doubled.
			// The estimate is only printed.
			if (requestedMemorySize > memPerJoin) {
				numTuples = (int) (memPerJoin / tupleSize);
				if (numTuples < LQTreeConstants.MINIMUM_JOIN_BUFFER_SIZE) {
					numTuples = LQTreeConstants.MINIMUM_JOIN_BUFFER_SIZE;
				}
			} else {
				numTuples = (int) (numTuples * FUDGE_FACTOR);
			}
			
			if (UnityDriver.DEBUG) System.out.println("Join size in tuples: " + numTuples + " join size in bytes: " + JOIN_BUFFER_SIZE);
			
			n.setMemorySize(JOIN_BUFFER_SIZE);
		}
	}
}
