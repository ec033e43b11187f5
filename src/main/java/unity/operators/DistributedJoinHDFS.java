package unity.operators;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import pig.jdbc.PigStatement;
import pig.query.PigOperation;
import pig.query.PigQuery;

import unity.engine.Attribute;
import unity.engine.Tuple;
import unity.predicates.JoinPredicate;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQExprNode;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQTree;
import unity.query.LQTreeConstants;

/**
 * Distributed join that writes the tuples of the small input to a temporary HDFS file
 * and joins it with the output of the large input using a Pig query.
 */
public class DistributedJoinHDFS extends DistributedJoin {
 
   private static final long serialVersionUID = 1L;
 
   /** Current tuple read from the left (small) input */
   private Tuple leftTuple;
   
   /** False when the left (small) input produced no tuples */
   private boolean hasLeft;
   
   private String temporaryTableName;
   private String temporaryFilePath;
   private String outputPath;
   private String joinOutputPath;
   private FileSystem fileSystem;
   private Operator scan;
 
   /**
    * Constructs a new distributed join with the given inputs and the join predicate.
    * 
    * @param in the inputs to join
    * @param p the predicate to match
    */
   public DistributedJoinHDFS(Operator[] in, JoinPredicate p, boolean swap, GlobalQuery gq) {
      super(in,p,swap,gq);
   }
   
   public void init() throws SQLException{
      int smallInput = 0;
      int largeInput = 1;
      input[smallInput].init();

      leftTuple = new Tuple(firstRelation);
      hasLeft = true;
      // If the small input yields no tuples, no file is written and no Pig job runs; next then
      // always returns false.
      if(!input[smallInput].next(leftTuple)){
         hasLeft = false;
          return;
      }	
      temporaryTableName = "TEMP_TABLE";
      int smallInputInPredicate = swap?1:0;
      LQNode cond = pred.getQueryNode();
      // With several pairs the condition is an AND of equalities; the first one names the small table.
      while (cond.getType() == LQTreeConstants.AND)
         cond = cond.getChild(0);
      GQFieldRef leftTableFieldRef = (GQFieldRef)cond.getChild(smallInputInPredicate).getContent();
      GQTableRef leftTableRef = leftTableFieldRef.getTable();
      String tableAliasInPredicate = leftTableRef.getAliasName();
      // The alias is followed by the current time in milliseconds, so joins started at different
      // moments get distinct table and file names.
      temporaryTableName +='_'+tableAliasInPredicate;
      temporaryTableName +=new Date().getTime();
      // The small table's alias in the predicate is renamed to the temporary table, so the join
      // condition refers to the table added below.
      leftTableRef.setAliasName(temporaryTableName);
      GQTableRef tref = createTemporary(temporaryTableName);
      
      writeTuples(smallInput);
      
      ResultSetScan rsop = (ResultSetScan) input[largeInput];
      rsop.init();
      PigStatement ps = (PigStatement) rsop.getResultSet().getStatement();
      outputPath = ps.getOutputPath();
      LQNode root = rsop.getQueryNode();
      LQProjNode proj = (LQProjNode)root;
      // Each attribute of the small input is added to the large input's projection, so its columns
      // reach the Pig join together with the large side's own output.
      for (int i = 0; i < firstRelation.getNumAttributes(); i++) {
         LQExprNode exp = new LQExprNode();
         exp.setType(LQTreeConstants.IDENTIFIER);
         Attribute attribute = firstRelation.getAttribute(i);
         exp.setContent(attribute.getReference());
         proj.addNoDupExpression(exp);
         
      }
      
      LQExprNode tableRef = new LQExprNode();
      tableRef.setType(LQTreeConstants.TABLE);
      tableRef.setContent(tref);
      LQJoinNode jn = new LQJoinNode();
      jn.setCondition(pred.getQueryNode());
      LQNode child = root.getChild();
      
      // The temporary table is the first child of the new join node and the large input's former
      // subtree is the second; the join then replaces the projection's child.
      jn.addChild(tableRef);
      jn.addChild(child);
      root.setChild(0, jn);
      
      LQTree.printTree(root, 0);
      
      // The Pig query runs to completion here, and its output file is then read through a
      // HadoopScan.
      scan = doPigJoin();
      scan.init();
   }
   
   public boolean next(Tuple result) throws SQLException{
    if(!hasLeft) {
        return false;
    }
    return scan.next(result);
   }
   
   public void close() throws SQLException{
        super.close();
      // nothing to do with the above input
      if(!hasLeft) {
          return;
      }
      try {
          // the temporary file is not needed after the join; errors are dropped so close always
          // returns.
          scan.close();
          fileSystem.delete(new Path(temporaryFilePath), false);
          fileSystem.delete(new Path(joinOutputPath), true);
      }
      catch(Exception e) {
    	  
      }
   }
   
   /**
    * Writes the tuples of the given input as tab-separated lines to a temporary HDFS file.
    */
   protected void writeTuples(int inputNum) throws SQLException{
      StringBuilder buf;
      BufferedWriter writer = null;

      try {
          fileSystem = FileSystem.get(new Configuration());
          temporaryFilePath = "/tmp/"+temporaryTableName ;
    
          writer = new BufferedWriter(new OutputStreamWriter(fileSystem.create(new Path(temporaryFilePath),true)));  
          // The loop first writes the tuple that init has already read, then fetches the next one,
          // so no tuple is skipped.
          while(true) {
            buf = new StringBuilder();
            // a null is an empty field, which HadoopScan reads back as NULL
            buf.append(leftTuple.getObject(0) == null ? "" : leftTuple.getObject(0));
            // Columns are separated by tabs, the default field delimiter of Pig's LOAD, which
            // names no loader in doPigJoin.
            for(int i=1; i<firstRelation.getNumAttributes();i++) {
              buf.append("\t");
              buf.append(leftTuple.getObject(i) == null ? "" : leftTuple.getObject(i));
            }
            buf.append("\n");
            System.out.println(buf.toString());

            writer.write(buf.toString());  
            if(!input[inputNum].next(leftTuple)) break;
          } 
          writer.close();  
      } catch(Exception e) {
        throw new SQLException(e);
      } finally {
        // after an error the writer is closed here; a second close does nothing
        try { if (writer != null) writer.close(); } catch(Exception e) { }
      }
            
   }

   /**
      * Creates a temporary table on a FROM clause.
      */
     private GQTableRef createTemporary(String tableName) {      
         return GQTableRef.createTemporaryTableRef(tableName, tableName); 
     }

     public String toString() {
       StringBuffer sb = new StringBuffer(250);
       sb.append("DISTRIBUTED JOIN (temp. table): ");
       if(swap) sb.append(pred.toString(secondRelation, firstRelation));
       else sb.append(pred.toString(firstRelation, secondRelation));
       return sb.toString();
     }

     public String getName() {
       return "DISTRIBUTED JOIN (with temp. table)";
     }

     public String getDescription() {
       return "";
     }
     
     private Operator doPigJoin() throws SQLException{
         ArrayList<PigOperation> ops = new ArrayList<>();
         ops.add(new PigOperation("A = LOAD '" + temporaryFilePath+"';", "A", firstRelation));
         ops.add(new PigOperation("B = LOAD '" + outputPath+"';", "B", secondRelation));

       // Every join attribute pair goes into the Pig JOIN, as ($a, $b) keys. The side listed first
       // follows swap, so the columns of C appear in the same order as outputRelation.
       String firstKeys = "", secondKeys = "";
       for (int i = 0; i < firstRelationJoinAttrs.length; i++) {
             firstKeys += (i > 0 ? ", $" : "$") + firstRelationJoinAttrs[i];
             secondKeys += (i > 0 ? ", $" : "$") + secondRelationJoinAttrs[i];
       }
       if (swap) {
             ops.add(new PigOperation("C = JOIN B BY ("+secondKeys+"), A BY ("+firstKeys+");",
                     "C", outputRelation));
           
         } else {
             ops.add(new PigOperation("C = JOIN A BY ("+firstKeys+"), B BY ("+secondKeys+");",
                     "C", outputRelation));
         }
         PigQuery pq = new PigQuery(ops);
         System.out.println(pq.toString());
         pq.execute();
         joinOutputPath = pq.getOutputPath();
         scan = new HadoopScan(joinOutputPath,outputRelation);
         return scan;
     }
}
