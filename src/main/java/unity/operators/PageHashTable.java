/*
 * Buffers the tuples of one hash-join input, spread over partitions chosen from each tuple's hash
 * key. A partition starts empty, collects tuples in in-memory pages of 100 tuples, and once frozen
 * by purge or init writes each tuple straight to its own temporary overflow file. All partitions
 * share one memory counter, and insert reports when that counter passes the budget so the caller
 * can purge a partition. The expected order is inserts, then purge and close for spilled
 * partitions, then buildHashTable to turn a partition's pages into a HashBuffer keyed by hash key,
 * then probeHashTable. clear resets every partition for reuse.
 */
package unity.operators;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import unity.engine.Page;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.JoinPredicate;
import unity.util.HashFunc;

/**
 * This class implements the in-memory hash table used for hybrid-hash joins. Simple hashing is used.
 */
public class PageHashTable
{
    /**
     * One partition per slot; insert picks the slot with HashFunc.getPartition, and every public
     * method takes that same index.
     */
    protected HashPartition[] partitions;
    private int numPartitions;
    protected Relation relation;
    /**
     * memorySizeInBytes is the budget and memoryUsedInBytes the running total over all partitions;
     * each HashPartition adds its page bytes here and subtracts its own share when purged or
     * cleared, so the total stays the sum of the per-partition counts.
     */
    private long memorySizeInBytes, memoryUsedInBytes;

    /**
     * Partition lifecycle: EMPTY until the first add creates a page, EXPANDING while tuples go
     * into in-memory pages, FROZEN once purge or init has routed the partition to its overflow
     * file.
     */
    public static final int IS_EMPTY = 0;
    public static final int IS_EXPANDING = 1;
    public static final int IS_FROZEN = 2;
    /**
     * Scratch arrays, one entry per attribute, reused by every insert when a tuple is turned into
     * bytes; all partitions share them.
     */
    private int[] offsets;
    private byte[][] dataEncodings;

    protected Operator operator;
    protected String tableName;

    /**
     * Constructs the in-memory hash table with the supplied number of partitions. relation is used for
     * constructing overflow files, as well as resolving hash collisions.
     */
    public PageHashTable(int numPartitions, long memorySizeInBytes, Relation r, Operator op, String name)
    {
        partitions = new HashPartition[numPartitions];
        relation = r;
        this.numPartitions = numPartitions;
        memoryUsedInBytes = 0;
        this.memorySizeInBytes = memorySizeInBytes;
        offsets = new int[r.getNumAttributes()];
        dataEncodings = new byte[r.getNumAttributes()][];

        operator = op;
        tableName = name;

        for (int i = 0; i < numPartitions; i++)
        {
            partitions[i] = new HashPartition(i);
        }
    }

    public void clear()
    {
        // Resets each partition to EMPTY, returning its memory to the shared total and deleting
        // any overflow file it created.
        for (int i = 0; i < numPartitions; i++) partitions[i].clear();
    }

    /**
     * Close all partitions with the supplied state.
     */
    public void close(int state) throws SQLException
    {
        // Only partitions whose current state matches are closed; for example close(IS_FROZEN)
        // finishes the overflow files of spilled partitions and leaves the others as they are.
        for (int i = 0; i < numPartitions; i++) if (partitions[i].getState() == state) partitions[i].close();
    }

    /**
     * Purges a bucket.
     */
    public void purge(int partition) throws SQLException
    {
        // Writes the partition's pages to its overflow file and lowers memoryUsedInBytes by its
        // share, so later inserts to it go to disk.
        partitions[partition].purge();
    }

    /**
     * Inserts a tuple t into the hash table.
     */
    public boolean insert(int hashKey, Tuple t) throws SQLException
    {
        int partition = HashFunc.getPartition(hashKey, numPartitions);
        // Encodes the tuple into its byte form using the shared scratch arrays before it is stored
        // in a page or written to disk.
        t.convertToBytes(offsets, dataEncodings);
        // The hash key is kept as the tuple id so buildHashTable can read it back from the stored
        // bytes with Tuple.getId.
        t.setId(hashKey);
        partitions[partition].add(hashKey, t);

        // Reports whether the shared total is still within budget after the add; a 1000-byte
        // budget with 990 used and a 20-byte tuple gives 1010 and false. Tuples sent to a frozen
        // partition add nothing to the total.
        return (memoryUsedInBytes <= memorySizeInBytes);
    }

    /**
     * Returns the number of tuples in this particular partition.
     */
    public int getTuples(int partition)
    {
        // Counts every tuple added to the partition, including those written to its overflow file.
        return partitions[partition].getTuples();
    }

    /**
     * Returns the filename of a partition's overflow file, or an empty string if no overflow file has been created.
     */
    public String getFileName(int partition)
    {
        return partitions[partition].getFileName();
    }

    /**
     * Initializes a given partition to the desired state.
     */
    public void initPartition(int partition, int state) throws SQLException
    {
        // Opens a fresh overflow file for the partition and sets its state directly, without the
        // EMPTY-to-EXPANDING step of add.
        partitions[partition].init(state);
    }

    /**
     * Probes the given tuple's hash value against the partition's hash table and adds any matching
     * tuples (as byte[]) to the supplied list. Nothing is added if the partition has no hash table.
     */
    public void probeHashTable(int partition, int hashkey, Tuple probeTuple, ArrayList<byte[]> matches) throws SQLException
    {
        partitions[partition].probeHashTable(hashkey, probeTuple, matches);
    }

    /**
     * Converts the linked-list of pages into a hash table of tuples.
     */
    public void buildHashTable(int partition, JoinPredicate predicate)
    {
        // Call after all inserts for the partition; its pages are consumed, so later probes go
        // through the resulting HashBuffer.
        partitions[partition].buildHashTable(predicate);
    }

    public HashBuffer getHashTable(int partition)
    {
        // Null until buildHashTable has run on a partition that held tuples.
        return partitions[partition].hashTable;
    }

    /*** HashPartition class definition ***/

    private class HashPartition
    {
        private LinkedList<Page> pages;
        private int state = IS_EMPTY, tupCnt = 0;
        private String fileName;
        private BufferedOutputStream outFile;
        /**
         * memUsedInBytes is this partition's share of the outer memoryUsedInBytes.
         */
        private int num, memUsedInBytes;
        protected HashBuffer hashTable;
        /**
         * Capacity, in tuples, of every page this partition creates.
         */
        private static final int PAGE_SIZE_IN_TUPLES = 100;

        public HashPartition(int n)
        {
            pages = new LinkedList<Page>();
            fileName = "";
            outFile = null;
            num = n;
            hashTable = null;
            memUsedInBytes = 0;
        }

        public int getState()
        {
            return state;
        }

        public int getTuples()
        {
            return tupCnt;
        }

        public String getFileName()
        {
            return fileName;
        }

        public void clear()
        {
            pages.clear();
            if (hashTable != null) hashTable.clear();
            tupCnt = 0;
            // Returns this partition's bytes to the shared total before zeroing its own count,
            // keeping the two counters consistent.
            memoryUsedInBytes -= memUsedInBytes;
            memUsedInBytes = 0;
            state = IS_EMPTY;
            // An empty name means no overflow file was created.
            if (!fileName.equals("")) FileManager.deleteFile(fileName);
        }

        public void flush() throws SQLException
        {
            Page p;

            ListIterator<Page> it = pages.listIterator(0);

            while (it.hasNext())
            {
                p = it.next();
                // Requires outFile to be open; every page written counts its bytes as operator
                // I/O.
                operator.incrementIOBytes(p.write(outFile));
            }

            // Pages are dropped after writing, since their tuples now live in the file.
            pages.clear();
        }

        public void close() throws SQLException
        {
            try
            {
                FileManager.closeFile(outFile);
                // Setting outFile to null makes a later purge open a new overflow file rather than
                // reuse this stream.
                outFile = null;
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
        }

        public void purge() throws SQLException
        {
            try
            {
                // A partition already given its overflow file by init keeps writing to it.
                if (outFile == null)
                {
                    fileName = FileManager.createTempFileName("bucket_" + tableName + "_" + num);
                    outFile = FileManager.openOutputFile(fileName);
                }
                // Only a partition holding pages has anything to flush.
                if (pages.size() >= 1) flush();
                state = IS_FROZEN;

                // Memory is released only after the pages have been written.
                memoryUsedInBytes -= memUsedInBytes;
                memUsedInBytes = 0;
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
        }

        public void init(int st) throws SQLException
        {
            try
            {
                fileName = FileManager.createTempFileName("bucket_" + tableName + "_" + num);
                outFile = FileManager.openOutputFile(fileName);
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }

            state = st;
            if (state == IS_FROZEN)
            {
                Page p = new Page(PAGE_SIZE_IN_TUPLES, relation);
                pages.addLast(p);
            }
        }

        public boolean add(int hashKey, Tuple t) throws SQLException
        {
            Page p = null;
            boolean mustPurge = false;
            int size;

            // Counted before the state check so tuples sent straight to disk are included.
            tupCnt++;

            if (state == IS_EMPTY)
            {
                // The first tuple creates the first page and moves the partition to EXPANDING.
                p = new Page(PAGE_SIZE_IN_TUPLES, relation);
                pages.addLast(p);
                state = IS_EXPANDING;
            }
            else if (state == IS_FROZEN)
            {
                // Frozen partitions write each tuple directly to the overflow file and return
                // without touching the memory counters.
                t.write(outFile);
                operator.incrementIOBytes(t.getSize());
                return false;
            }
            else if (state == IS_EXPANDING)
            {
                p = pages.getLast();

                // A new page is appended only when the last one is full; earlier pages are not
                // revisited.
                if (!p.hasSpace())
                {
                    p = new Page(PAGE_SIZE_IN_TUPLES, relation);
                    pages.addLast(p);
                }
            }

            // The bytes reported by the page are charged both to this partition and to the outer
            // table's total.
            size = p.addTuple(hashKey, t);
            memUsedInBytes += size;
            memoryUsedInBytes += size;

            return mustPurge;
        }

        /**
         * Build a hash table from the pages.
         */
        public void buildHashTable(JoinPredicate pred)
        {
            // An empty partition gets no new hash table, so probing it finds nothing.
            if (state == IS_EMPTY) return;

            // Sized from tupCnt, the number of tuples ever added to the partition.
            hashTable = new HashBuffer(tupCnt, pred, relation);

            Page p;
            int j;
            byte[] b;

            ListIterator<Page> it = pages.listIterator(0);

            while (it.hasNext())
            {
                p = it.next();

                for (j = 0; j < p.getCount(); j++)
                {
                    b = p.getTuple(j);
                    // Each stored tuple is keyed by the hash key recorded as its id during insert.
                    hashTable.insert(Tuple.getId(b), b);
                }
            }

            // The tuples are now held by the hash table, so the page list is emptied; the memory
            // counters are left unchanged.
            pages.clear();
        }

        /**
         * Probe the hash table, populating the array of result byte[]'s.
         */
        public void probeHashTable(int hashkey, Tuple probeTuple, ArrayList<byte[]> results) throws SQLException
        {
            // A partition without a built table adds no matches.
            if (hashTable == null) return;

            hashTable.find(hashkey, probeTuple, results);
        }

        public String toString()
        {
            StringBuilder st = new StringBuilder(500);

            Page p;
            int i = 0;

            ListIterator<Page> it = pages.listIterator(0);

            while (it.hasNext())
            {
                p = it.next();
                st.append("Page " + i + ":\n" + p.toString() + "\n");
                i++;
            }

            return st.toString();
        }
    }
}
