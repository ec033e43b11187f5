/*
 * Joins input[0] with input[1] on a hash predicate and returns one joined row per next() call,
 * with optional left or right outer padding. init() reads all of input[0] into 31 hash partitions
 * and spills partitions to disk one by one when memory runs out; the ones still in memory get hash
 * tables. next() then streams input[1]. Tuples for in-memory partitions probe right away, and
 * tuples for spilled partitions are written to matching outer files. Each spilled pair is then
 * joined on its own, building from the side with fewer tuples. A shared matches list and cursor
 * let next() resume where the previous call stopped.
 */
package unity.operators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.jdbc.UnityDriver;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;
import unity.query.LQTreeConstants;
import unity.util.HashFunc;

public class DynamicHashJoin extends Operator {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both partitioned tables use this count, so a hash key lands in the same partition number on
	 * the inner and the outer side.
	 */
	private int numPartitions = 31;
	
	private JoinPredicate pred;
	
	/**
	 * inner is input[0], the build side while partitions are in memory; outer is input[1], the
	 * side that is streamed and probed.
	 */
	private Relation inner, outer;
	
	private boolean isLeftOuterJoin, isRightOuterJoin;
	/**
	 * All-null tuples that stand in for the missing side of an outer-join row.
	 */
	private Tuple nullLeftTuple, nullRightTuple;
	
	private PageHashTable innerHashTable;
	/**
	 * Count of spilled partitions; purge() spills in increasing order, so partitions 0 to frozen-1
	 * are the ones on disk.
	 */
	private int frozen;
	private PageHashTable outerHashTable;
	
	private boolean processingFrozen;
	private int partitionNum;
	private boolean processingProbe;
	/**
	 * Byte images of build tuples that match the current probe tuple; curLoc indexes the next one
	 * to emit.
	 */
	private ArrayList<byte[]> matches;
	private int curLoc;
	private Tuple probeTuple;
	private Tuple buildTuple;
	private boolean clearedHashTable;
	
	
	private BufferedInputStream probeFile;
	/**
	 * True when the current hash table holds inner tuples; it decides the column order of the
	 * output and which hash-key method applies to each side.
	 */
	private boolean leftBuild;
	private HashBuffer hashTable;
	/**
	 * Set once the probe file of the current spilled partition is used up and its non-matched
	 * build tuples have been queued.
	 */
	private boolean partitionInputDone;
	private boolean joinComplete;
	
	public DynamicHashJoin(Operator[] in, JoinPredicate p, long memSizeInBytes, boolean leftJoin, boolean rightJoin,
			LQNode queryNode) {
		super(in, memSizeInBytes);
		
		pred = p;
		matches = new ArrayList<byte[]>();
		this.queryNode = queryNode;
		
		inner = input[0].getOutputRelation();
		outer = input[1].getOutputRelation();
		
		// Output rows hold the inner attributes followed by the outer ones, whichever side is
		// built.
		Relation out = new Relation(inner);
		out.mergeRelation(outer);
		
		setOutputRelation(out);
		
		isLeftOuterJoin = leftJoin;
		isRightOuterJoin = rightJoin;
		
		if (isLeftOuterJoin) {
			Object[] vals = new Object[outer.getNumAttributes()];
			Arrays.fill(vals, null);
			nullRightTuple = new Tuple(vals, outer);
		}
		
		if (isRightOuterJoin) {
			Object[] vals = new Object[inner.getNumAttributes()];
			Arrays.fill(vals, null);
			nullLeftTuple = new Tuple(vals, inner);
		}
	}
	
	@Override
	public void init() throws SQLException {
		
		// input[0] has to be fully partitioned before the outer table is built, because frozen
		// must be final before the outer partitions are marked as spilled.
		input[0].init();
		
		innerHashTable = new PageHashTable(numPartitions,
				MEMORY_SIZE_IN_BYTES, input[0].getOutputRelation(),
				this, "inner_" + hashCode());
		
		frozen = 0;
		partitionInner(input[0]);
		
		// Gets no memory budget, so tuples for the partitions marked frozen below go to files
		// rather than being kept in memory.
		outerHashTable = new PageHashTable(numPartitions, 0, 
				input[1].getOutputRelation(), this, "outer_" + hashCode());
		
		input[1].init();
				
		for (int i = 0; i < frozen; i++) {
			outerHashTable.initPartition(i, PageHashTable.IS_FROZEN);
		}
		
		processingFrozen = false;
		leftBuild = true;
		
		probeTuple = new Tuple(outer);
		buildTuple = new Tuple(inner);
		clearedHashTable = false;
		joinComplete = false;
	}
	
	@Override
	public void close() throws SQLException {
		super.close();
		
		if (UnityDriver.DEBUG) {
			System.out.println("Operation: " + this.toString() + " Rows output: " + rowsOut + " IO bytes: " + IOBytes);
		}
		
		try {
			FileManager.closeFile(probeFile);
		} catch (IOException e) {
			
		}
		cleanup();
	}
	
	@Override
	public boolean next(Tuple result) throws SQLException {
				
		// Stays false once every partition is done, so calls after the end don't touch the cleared
		// tables again.
		if (joinComplete) {
			return false;
		}
		
		mainLoop:
		while (true) {
			//Process any previously found matches
			if (processingProbe) {
				// One matched row is returned per call; when the list is used up the loop moves on
				// to fetch the next probe tuple.
				if (curLoc == matches.size()) {
					processingProbe = false;
					matches.clear();
					continue;
				} else {
					curLoc++;
					incrementRowsOut();
					
					// Inner columns always come first: with a left build the build tuple is inner,
					// otherwise the probe tuple is.
					if (leftBuild) {
						buildTuple.setBytes(matches.get(curLoc - 1));
						return outputJoinTuple(buildTuple, probeTuple, result);
					} else {
						buildTuple.setBytes(matches.get(curLoc - 1));
						return outputJoinTuple(probeTuple, buildTuple, result);
					}
				}
			}
			
			if (processingFrozen) {
				//Try to advance tuples from disk
				if (!partitionInputDone) {
					
					//Try to read a tuple from disk
					while (probeTuple.read(probeFile)) {
						int hashKey;
						if (leftBuild) {
							// The probe tuple is outer when the build side is inner and inner
							// otherwise, so the hash-key method has to match the probe tuple's
							// side.
							hashKey = pred.getHashKeyInput2(probeTuple);
						} else {
							hashKey = pred.getHashKeyInput1(probeTuple);
						}
						hashTable.find(hashKey, probeTuple, matches);
						
						// A probe tuple with no match is kept only when its side is the preserved
						// one: an inner probe under a left outer join, or an outer probe under a
						// right outer join.
						if (isLeftOuterJoin && !leftBuild) {
							if (matches.size() == 0) {
								matches.add(nullRightTuple.getBytes());
							}
						} else if (isRightOuterJoin && leftBuild) {
							if (matches.size() == 0) {
								matches.add(nullLeftTuple.getBytes());
							}
						}
						curLoc = 0;
						processingProbe = true;
						// If matches is empty, processingProbe stays set with curLoc 0, and the
						// next pass through the main loop clears it.
						if (matches.size() > 0) {
							continue mainLoop;
						}
					}
					
					try {
						FileManager.closeFile(probeFile);
					} catch (IOException e) {
						
					}
					
					curLoc = 0;
					matches.clear();
					
					// Once the probe file is done, build tuples that never matched are emitted
					// with null padding if the build side is the preserved side. Setting
					// partitionInputDone skips this step when the loop returns.
					if (isLeftOuterJoin && leftBuild) {
						hashTable.getNonMatched(matches);
						processingProbe = true;
						probeTuple = nullRightTuple;
						probeFile = null;
						partitionInputDone = true;
						continue;
					} else if (isRightOuterJoin && !leftBuild) {
						hashTable.getNonMatched(matches);
						processingProbe = true;
						probeTuple = nullLeftTuple;
						probeFile = null;
						partitionInputDone = true;
						continue;
					}
				}
				
				
				//Probe the next partition
				partitionNum++;
				
				// setupPartition() finds the next spilled partition that can produce output and
				// returns false when none are left.
				if (!setupPartition()) {
					joinComplete = true;
					cleanup();
					return false;
				}
				continue;
			}
			
			// In-memory phase: each outer tuple is either written to its spilled partition or
			// probed at once.
			while (input[1].next(probeTuple)) {
				int hashKey = pred.getHashKeyInput2(probeTuple);
				
				// Status 1 marks a null probe tuple: it never matches, so it is only output for a right outer join
				if (probeTuple.getStatus() == Tuple.STATUS_WAS_NULL) {
					if (isRightOuterJoin) {
						curLoc = 0;
						processingProbe = true;
						matches.add(nullLeftTuple.getBytes());
						continue mainLoop;
					} else {
						continue;
					}
				}
				
				// For example, if frozen is 3 and a key hashes to partition 1, the tuple is stored
				// for the disk phase; if it hashes to partition 5, it is probed now.
				int partition = HashFunc.getPartition(hashKey, numPartitions);
				
				if (partition < frozen) {
					outerHashTable.insert(hashKey, probeTuple);
					continue;
				} else {
					innerHashTable.probeHashTable(partition, hashKey, probeTuple, matches);
					
					if (isRightOuterJoin) {
						if (matches.size() == 0) {
							matches.add(nullLeftTuple.getBytes());
						}
					}
					
					if (matches.size() > 0) {
						
						curLoc = 0;
						processingProbe =true;
						continue mainLoop;
					}
				}
			}
			
			//Input 1 has run out of tuples
			//Go get any values remaining that are in unmatched tuples in the hash table
			
			if (isLeftOuterJoin && !clearedHashTable) {
				matches.clear();
				for (int i = frozen; i < numPartitions; i++) {
					HashBuffer ht = innerHashTable.getHashTable(i);
					if (ht != null) {
						ht.getNonMatched(matches);
					}
				}
				
				processingProbe = true;
				probeTuple = nullRightTuple;
				clearedHashTable = true;
				curLoc = 0;
				continue;
			} else {
				//Go into mode of advancing from disk
				input[1].close();

				outerHashTable.close(PageHashTable.IS_FROZEN); //Finish writing the spilled probe partitions

				processingFrozen = true;

				// Spilled partitions are processed in order starting at 0.
				partitionNum = 0;
				if (!setupPartition()) {
					cleanup();
					
					joinComplete = true;
					return false;
				} else {
					continue;
				}
			}
				
		}
	}
	
	
	
	//Partitions first input into spill partitions held in a PageHashTable
	private void partitionInner(Operator in) throws SQLException {
		Tuple t = new Tuple();
		
		while (in.next(t)) {
			int hashKey = pred.getHashKeyInput1(t);
			
			// Status 1 marks a null tuple
			if (t.getStatus() == Tuple.STATUS_WAS_NULL) {
				if (isLeftOuterJoin) {
					hashKey = 0;
				} else {
					continue;
				}
			}
			
			boolean hasMemory = innerHashTable.insert(hashKey, t);
			
			// When the table runs out of memory, one more partition goes to disk and the insert
			// loop carries on.
			if (!hasMemory) {
				purge();
			}
		}
		
		in.close();
		innerHashTable.close(PageHashTable.IS_FROZEN);
		// Hash tables are built only for partitions that stayed in memory.
		for (int i = frozen; i < numPartitions; i++) {
			innerHashTable.buildHashTable(i, pred);
		}
	}
	
	// Called each time we advance to the next partition after we have processed a previous partition
	//Does any housekeeping and gets things ready for the next partition
	private boolean setupPartition() throws SQLException {
		BufferedInputStream buildFile = null;
		
		// Closes the probe file of the partition just finished before another one is opened.
		if (probeFile != null) {
			try {
				FileManager.closeFile(probeFile);
			} catch (IOException e) {
				throw new SQLException(e.getMessage());
			}
		}
		
		while (partitionNum < frozen) { //while there are still spilled partitions left to process
			int numLeft = innerHashTable.getTuples(partitionNum);
			int numRight = outerHashTable.getTuples(partitionNum);


			// A partition is skipped unless it can produce rows. For example, 0 inner and 50 outer
			// tuples give output only under a right outer join.
			if (numLeft > 0 && numRight > 0 || numLeft > 0 && isLeftOuterJoin || numRight > 0 && isRightOuterJoin) {
				partitionInputDone = false;
				Relation relation;
				int numTuples;
				//Partition can produce output so it needs to be processed
				if (numRight < numLeft) { //Build hash table with right side
					
					try {
						buildFile = FileManager.openInputFile(outerHashTable.getFileName(partitionNum));
						
						probeFile = FileManager.openInputFile(innerHashTable.getFileName(partitionNum));
						relation = outer;
						
					} catch (Exception e) {
						try {
							if (buildFile != null) FileManager.closeFile(buildFile);
						} catch (Exception e2) {
							throw new SQLException(e2);
						}
						throw new SQLException(e);
					} 
					numTuples = numRight;
					leftBuild = false;
				} else {
					
					try {
						probeFile = FileManager.openInputFile(outerHashTable.getFileName(partitionNum));
						buildFile = FileManager.openInputFile(innerHashTable.getFileName(partitionNum));
						relation = inner;
					} catch (Exception e) {
						try {
							if (buildFile != null) FileManager.closeFile(buildFile);
						} catch (Exception e2) {
							throw new SQLException(e2);
						}
						throw new SQLException(e);
					} 
					numTuples = numLeft;
					leftBuild = true;
				}
				
				JoinPredicate p = pred;
				if (!leftBuild) {
					// When outer tuples are the build side, the predicate is inverted so its
					// operand order follows the hash table's build-then-probe order.
					p = p.inversePredicate();
				}
				hashTable = new HashBuffer(numTuples, p, relation);
						
				Tuple t;
				
				if (leftBuild) {
					t = new Tuple(inner);
					probeTuple = new Tuple(outer);
					buildTuple = new Tuple(inner);
				} else {
					t = new Tuple(outer);
					// Tuples are reallocated for the chosen orientation, since the probe and build
					// schemas swap between partitions.
					probeTuple = new Tuple(inner);
					buildTuple = new Tuple(outer);
				}
				
				int hashKey = 0;

				while (t.read(buildFile)) {
					if (leftBuild) {
						// Keys come from the method for the tuple's own input, so build and probe
						// keys stay comparable whichever side is built.
						hashKey = pred.getHashKeyInput1(t);
					} else {
						hashKey = pred.getHashKeyInput2(t);
					}
					// Each entry gets its own copy, so stored entries don't share t's buffer,
					// which the next read fills again.
					byte[] b = new byte[t.getBytes().length];
					System.arraycopy(t.getBytes(), 0, b, 0, b.length);
					hashTable.insert(hashKey, b);
					
					// Only bytes read back from the build file are counted; probe reads are not
					// added.
					incrementIOBytes(b.length);
				}

				try {
					FileManager.closeFile(buildFile);
				} catch (IOException e) {

				}
				
				return true;
			} 
			
			partitionNum++;
		}
		return false;
	}
	
	//Clears both partitioned hash tables
	private void cleanup() throws SQLException {
		innerHashTable.clear();
		outerHashTable.clear();
	}
	
	//Spills a partition to disk
	private void purge() throws SQLException {
		// Post-increment: with frozen at 2, partition 2 is spilled and frozen becomes 3.
		int purgeBucketNum = frozen++;
		
		innerHashTable.purge(purgeBucketNum);
	}
	
	//Merges the left and right tuples into the result
	private boolean outputJoinTuple(Tuple left, Tuple right, Tuple result) throws SQLException {
		result.mergeTuple(left, right, this.getOutputRelation(), true);
		return true;
	}
	
	//Descriptive functions
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(250);
		
		sb.append("DYNAMIC HASH JOIN: ");
		sb.append(pred.toString(inner, outer));
		sb.append("   (BufferSizeInBytes=" + MEMORY_SIZE_IN_BYTES +
				" ; IsLeftOuter=" + isLeftOuterJoin + " ; IsRightOuter=" + isRightOuterJoin + ")");
		
		return sb.toString();
	}
	
	@Override
	public String getName() {
		return "DYNAMIC HASH JOIN";
	}
	
	@Override
	public String getDescription() {
		return toString();
	}
	
	@Override
	public double getCost() {
		long tuples1 = input[0].getRows();
		long tuples2 = input[1].getRows();
		
		int tupleSize1 = input[0].getRowSize();
		
		final double MEM_COST = 1.0;
		
		double totalCost = LQTreeConstants.HASH_JOIN_SETUP_COST;
		
		// Both branches charge every input row once in memory; disk cost is added only when
		// input[0] is expected to exceed the memory budget.
		if (tuples1 * tupleSize1 < MEMORY_SIZE_IN_BYTES) {
			//case where input 1 fits into memory
			totalCost += (tuples1 + tuples2) * MEM_COST;
		} else {
			totalCost += (tuples1 + tuples2) * MEM_COST;
			totalCost += getIO() * LQTreeConstants.ROW_IO_COST_PER_BYTE;
		}

		return totalCost;
	}
	
	@Override
	public double getIO() {
		long tuples1 = input[0].getRows();
		long tuples2 = input[1].getRows();
		
		int tupleSize1 = input[0].getRowSize();
		int tupleSize2 = input[1].getRowSize();
		
		
		// For example, 1000 inner rows of 100 bytes and 2000 outer rows of 50 bytes, with a
		// 50000-byte budget, give 3 × 200000 = 600000 bytes.
		if (tuples1 * tupleSize1 < MEMORY_SIZE_IN_BYTES) {
			return 0;
		} else {
			//Cost of reading both inputs, writing parts of both inputs, and reading in parts
			return (1 * ((tuples1 * tupleSize1) + (tuples2 * tupleSize2)) + 2 * ((tuples1 * tupleSize1) + (tuples2 * tupleSize2)));
		}
	}
}
