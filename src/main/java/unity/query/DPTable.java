package unity.query;

import java.util.BitSet;

/**
 * DPTable.java
 *
 * This works using utility methods and bit representation of sets as integers
 * for example. Subset {1,3,4} is represented as 13 (or in binary as 1101)
 *
 */

public class DPTable{
    private DPNode [] table;
    private int size;

    
    // -------------------------------------------------------------------------
    
    
    /**
     * Constructor for this class.
     *
     *
     * @param size specifies how large the table is, the table is initialised by
     * using 2^size as the required size of the table.
     */
    public DPTable(int size){
        // Both the array and the reported size are 2^size, one slot per subset of size items; with
        // size 3 there are 8 slots, indices 0 (empty set) to 7 ({0,1,2}). The shift is an int
        // shift, so size must stay below 31.
        this.table = new DPNode[1<<size];
        this.size = 1<<size;
    }

    
    // -------------------------------------------------------------------------
    

    /**
     * Method that is used to insert new entries into the DP table at the
     * appropriate index represented by the key set.
     *
     *
     * @param key is BitSet of the Query (or Sub Query) being related to.
     * @param plan is the DPNode to store for the key.
     */
    public void insert(BitSet key, DPNode plan){
        // Storing over an occupied index replaces the earlier plan for that subset.
        table[keyToIndex(key)]=plan;
    }

    
    // -------------------------------------------------------------------------
    
    
    /**
     * Convert a bit set to an int.
     *
     *
     * @param key is the bit set to convert to a int.
     */
    public static int keyToIndex(BitSet key){
        // Bit i of the set adds 2^i, so {0,2,3} gives 1+4+8 = 13. A set bit at 31 or above wraps
        // the int, and any index at or above the table length fails on lookup.
        int index = 0;
        for(int i = key.nextSetBit(0); i >= 0; i = key.nextSetBit(i+1)){
            index += (1<<i);
        }
        return index;
    }


    // -------------------------------------------------------------------------


    /**
     * Convert an int to a bit set.
     *
     *
     * @param index is the integer.
     */
    public static BitSet indexToKey(int index){
       // Inverse of keyToIndex for non-negative input: 13 (binary 1101) gives {0,2,3}. Zero or a
       // negative index yields an empty set.
       BitSet res = new BitSet();
        int count=0;
        int idx=index;
        while(idx>0){
            if (idx%2 == 1){
                res.set(count);
            }
            idx=idx/2;
            count++;
        }

        return res;
    }


    // -------------------------------------------------------------------------
    

    /**
     * Method to find a DP node in the table.
     *
     *
     * @param key is BitSet of the Query (or Sub Query) being related to.
     */
    public DPNode find(BitSet key){
        // Returns null when no plan has been inserted for that subset.
        return table[keyToIndex(key)];
    }


    // -------------------------------------------------------------------------
    

    /**
     * Set the optimal Root for a plan.
     *
     *
     * @param key is the BitSet index for the DPTable.
     * @param root is the Logical Query Tree of the plan.
     */
    public void update(BitSet key, LQNode root){
        // The node for the key must already exist; an empty slot fails here.
        table[keyToIndex(key)].setRoot(root);
    }


    // -------------------------------------------------------------------------
    

    /**
     * Method to determine size of table.
     *
     */
    public int size(){
        return size;
    }

    // -------------------------------------------------------------------------
    

    /**
     * Method that finds the highest index holding a DPNode, or 0 if none.
     *
     */
    public int findMax(){
        // Scans from the top because the highest index is the largest subset; 0 is returned both
        // for an empty table and when only slot 0 is filled.
        for(int i =table.length-1; i >=0; i--){
            if (table[i] != null){
                return i;
            }
        }
        return 0;
    }

}
