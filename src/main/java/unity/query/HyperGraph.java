package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;

public class HyperGraph {
    private HGNode[] nodes;
    /* the list of all joins in the query*/
    private ArrayList<LQJoinNode> joinList;
    /* the root
        of the logical plan tree*/
    private LQNode root;
    private int numNodes;
    private boolean allConnected;

    private ArrayList<HGHyperEdge> hyperEdges;
    private DPTable table;

    public HyperGraph(int size,ArrayList<LQJoinNode> joinList,LQNode root) {
        nodes=new HGNode[size];
        hyperEdges=new ArrayList<>();
        this.joinList=joinList;
        table=new DPTable(size);
        allConnected=true;
        this.root=root;
    }

    public void insert(HGNode node) {
        // Positions follow insertion order. More than size inserts overflow the array.
        nodes[numNodes]=node;
        node.setPosition(numNodes);
        numNodes++;
    }

    /**
     * Updates the join list: every join that has split joins is replaced
     * at its index by its first split join (which takes over the filter
     * condition), and the remaining split joins are appended to the list.
     * Afterwards the join bit sets of all nodes are resized to the new
     * number of joins.
     */
    public void updateJoins() {
        // jsize is fixed first, so split joins appended during the loop are not split again.
        int jsize=joinList.size();
        for(int i=0;i<jsize;i++) {
            LQJoinNode jn=joinList.get(i);
            ArrayList<LQJoinNode> splitJoins=jn.getSplitJoins();
            if(splitJoins!=null) {
                // The filter condition must be read before set(i) replaces the entry.
                splitJoins.get(0).setFilterCondition(joinList.get(i).getFilterCondition());
                joinList.set(i,splitJoins.get(0));
                for(int j=1;j<splitJoins.size();j++) {
                    joinList.add(splitJoins.get(j));
                }
            }
        }
        jsize=joinList.size();
        // Every slot of nodes must be filled by insert before this call.
        for(int i=0;i<nodes.length;i++) {
            nodes[i].setJoinSize(jsize);
        }
    }

    /**
     * sets the join bit of each hyper-edge on the node of every side
     * of that hyper-edge that consists of a single relation
     */
    public void updateComplexJoins() {
        for(int i=0;i<hyperEdges.size();i++) {
            HGHyperEdge edge=hyperEdges.get(i);
            BitSet left=edge.getLeftRelations();
            BitSet right=edge.getRightRelations();
            if(left.cardinality()==1) {
                // Only a side with a single relation puts the join bit on a base node. The edge
                // position is its join index.
                nodes[left.nextSetBit(0)].addJoin(edge.getPosition());
            }
            if(right.cardinality()==1) {
                nodes[right.nextSetBit(0)].addJoin(edge.getPosition());
            }
        }
    }

    public void addEdge(HGNode node1,HGNode node2,int j) {
        // Both nodes record the same join index j for the simple edge.
        node1.addEdge(node2.getPosition(),j);
        node2.addEdge(node1.getPosition(),j);
    }

    public void addHyperEdge(HGHyperEdge hypEdge) {
        hyperEdges.add(hypEdge);
    }

    public HGNode[] getNodes() {
        return nodes;
    }

    public ArrayList<HGHyperEdge> getHyperEdges() {
        return hyperEdges;
    }

    public HGNode getNodeAt(int index) {
        return nodes[index];
    }

    public void setAllConnected(boolean allConnected) {
        this.allConnected=allConnected;
    }

    public LQNode getRoot() {
        return root;
    }

    public void depthFirstTraverse(int current, BitSet visited) {
        visited.set(current);
        // The walk follows simple join edges only. Bits already set in visited act as barriers.
        BitSet edges=nodes[current].getNodes();
        for(int i=edges.nextSetBit(0); i>=0; i=edges.nextSetBit(i+1)) {
            if(!visited.get(i)) {
                depthFirstTraverse(i,visited);
            }
        }
    }

    /**
     * This method is responsible for creating the 'left' and 'right' sets
     * (conceptually known as TES), that a hyper-edge will receive if it
     * does not represent a normal join condition. Furthermore, this method
     * checks whether a hyper-edge is connected, i.e, no further splits are
     * needed.
     */
    public void findAndRemoveUnconnectedHypEdges() {
        // When the whole graph is connected, every hyper-edge side is reachable and no left or
        // right sets are needed.
        if(allConnected) {
            return;
        }
        /* the number of edges yet unconnected*/
        int numUnCon=0;
        /* the list that keeps the unconnected hyper-edges*/
        ArrayList<HGHyperEdge> unconnected=new ArrayList<HGHyperEdge>();
        for(int i=0;i<hyperEdges.size();i++) {
            HGHyperEdge edge=hyperEdges.get(i);
            if(!edge.isLeftConnected()) {
                /* a copy of the right relations of the hyper-edge. This
                 * set is modified in the following steps*/
                BitSet visited=(BitSet)edge.getRightRelations().clone();
                int current=edge.getLeftRelations().nextSetBit(0);
                depthFirstTraverse(current,visited);
                BitSet tmp=(BitSet)visited.clone();
                tmp.and(edge.getLeftRelations());
                if(tmp.equals(edge.getLeftRelations())) {
                    edge.setLeftConnected();
                }
                else {
                    // This is the part of the graph reached from the first left node, minus the
                    // right relations.
                    BitSet set=(BitSet)edge.getRightRelations().clone();
                    set.flip(0,nodes.length);
                    set.and(visited);
                    /* the first left set is output*/
                    edge.addLeftSet(set);
                    // These are the left relations that the first walk did not reach.
                    BitSet toVisit=(BitSet)visited.clone();
                    toVisit.flip(0,nodes.length);
                    toVisit.and(edge.getLeftRelations());
                    for(int j=toVisit.nextSetBit(0);j>=0;j=toVisit.nextSetBit(j+1)) {
                        visited=(BitSet)edge.getRightRelations().clone();
                        depthFirstTraverse(j,visited);
                        set=(BitSet)edge.getRightRelations().clone();
                        set.flip(0,nodes.length);
                        set.and(visited);
                        edge.addLeftSet(set);
                        tmp=(BitSet)visited.clone();
                        tmp.flip(0,nodes.length);
                        // Nodes reached by this walk are dropped from toVisit, so the loop skips
                        // them. Only bits at or below the current position are cleared.
                        toVisit.and(tmp);
                    }
                }
            }
            if(!edge.isRightConnected()) {
                BitSet visited=(BitSet)edge.getLeftRelations().clone();
                int current=edge.getRightRelations().nextSetBit(0);
                depthFirstTraverse(current,visited);
                BitSet tmp=(BitSet)visited.clone();
                tmp.and(edge.getRightRelations());
                if(tmp.equals(edge.getRightRelations())) {
                    edge.setRightConnected();
                }
                else {
                    BitSet set=(BitSet)edge.getLeftRelations().clone();
                    set.flip(0,nodes.length);
                    set.and(visited);
                    edge.addRightSet(set);
                    BitSet toVisit=(BitSet)visited.clone();
                    toVisit.flip(0,nodes.length);
                    toVisit.and(edge.getRightRelations());
                    for(int j=toVisit.nextSetBit(0);j>=0;j=toVisit.nextSetBit(j+1)) {
                        visited=(BitSet)edge.getLeftRelations().clone();
                        depthFirstTraverse(j,visited);
                        set=(BitSet)edge.getLeftRelations().clone();
                        set.flip(0,nodes.length);
                        set.and(visited);
                        edge.addRightSet(set);
                        tmp=(BitSet)visited.clone();
                        tmp.flip(0,nodes.length);
                        toVisit.and(tmp);
                    }
                }
            }

            if(!edge.isConnected()) {
                numUnCon++;
                unconnected.add(edge);
            }
        }

        /* the connected edges are now used to determine whether
         * the rest of the edges are connected*/
        for(int i=0;i<hyperEdges.size()&&numUnCon>0;i++) {
            if(hyperEdges.get(i).isConnected()) {
                numUnCon=addConnections(hyperEdges.get(i),unconnected,numUnCon);
            }
        }

        /* if there are still unconnected edges let's treat them
         * as simple conditions*/
        if(numUnCon>0) {
            // Clearing the complex join makes this join act as a simple condition. Positions index
            // joinList, not hyperEdges, so removing an entry leaves the other positions valid.
            for(int i=0;i<hyperEdges.size();i++) {
                if(!hyperEdges.get(i).isConnected()) {
                    HGHyperEdge edge=hyperEdges.get(i);
                    LQJoinNode jn=joinList.get(edge.getPosition());
                    jn.getSelNode().setComplexJoin(null);
                    hyperEdges.remove(i);
                    i--;
                }
            }
        }
    }

    public int addConnections(HGHyperEdge edge,ArrayList<HGHyperEdge> unconnected,int numUnconnected) {
        int numUnCon=numUnconnected;
        for(int i=0;i<unconnected.size()&&numUnCon>0;i++) {
            // Every relation of a connected edge counts as linked.
            BitSet connected=(BitSet)edge.getLeftRelations().clone();
            connected.or(edge.getRightRelations());
            if(!unconnected.get(i).isConnected()) {
                HGHyperEdge uncon=unconnected.get(i);
                if(!uncon.isLeftConnected()) {
                    ArrayList<BitSet> leftSets=uncon.getLeftSets();
                    BitSet newlyConnected=new BitSet(nodes.length);
                    for(int j=0;j<leftSets.size();j++) {
                        // All left sets touching the connected edge are merged into one set. The
                        // side is connected once none of its sets remain apart.
                        if(connected.intersects(leftSets.get(j))) {
                            newlyConnected.or(leftSets.get(j));
                            leftSets.remove(j);
                            j--;
                        }
                    }
                    if(leftSets.size()==0) {
                        uncon.setLeftConnected();
                    }
                    else if(!newlyConnected.isEmpty()) {
                        leftSets.add(newlyConnected);
                    }
                }
                if(!uncon.isRightConnected()) {
                    ArrayList<BitSet> rightSets=uncon.getRightSets();
                    BitSet newlyConnected=new BitSet(nodes.length);
                    for(int j=0;j<rightSets.size();j++) {
                        if(connected.intersects(rightSets.get(j))) {
                            newlyConnected.or(rightSets.get(j));
                            rightSets.remove(j);
                            j--;
                        }
                    }
                    if(rightSets.size()==0) {
                        uncon.setRightConnected();
                    }
                    else if(!newlyConnected.isEmpty()) {
                        rightSets.add(newlyConnected);
                    }
                }
                if(uncon.isConnected()) {
                    numUnCon--;
                    // A newly connected edge may in turn connect the remaining edges, so it is
                    // applied recursively.
                    numUnCon=addConnections(uncon,unconnected,numUnCon);
                }
            }
        }
        return numUnCon;
    }

    /**
     * removes the hyper-edges of joins that may conflict and that overlap
     * with a hyper-edge of a join that may not conflict. The removed
     * edges are changed into simple join conditions.
     */
    public void removeConflictingHyperEdges() {
        HGHyperEdge edge,edge2;
        LQJoinNode jn;
        for(int i=0;i<hyperEdges.size();i++) {
            edge=hyperEdges.get(i);
            jn=joinList.get(edge.getPosition());
            /* if the join may conflict*/
            if(jn.mayConflict) {
                for(int j=0;j<hyperEdges.size();j++) {
                    edge2=hyperEdges.get(j);
                    /* found overlapping*/
                    if(!joinList.get(edge2.getPosition()).mayConflict) {
                        if(edgesConflict(edge,edge2)) {
                            jn.getSelNode().setComplexJoin(null);
                            hyperEdges.remove(i);
                            i--;
                            break;
                        }
                    }
                }
                // The flag is cleared whether or not the edge was removed, so each join is checked
                // only once. jn still refers to the removed edge's join.
                jn.setMayConflict(false);
            }
        }
    }

    private boolean edgesConflict(HGHyperEdge edge1,HGHyperEdge edge2) {
        int intersectCount=0;
        /* l1,l2*/
        if(edge1.getLeftRelations().intersects(edge2.getLeftRelations())) {
            intersectCount++;
        }
        /* l1,r2*/
        if(edge1.getLeftRelations().intersects(edge2.getRightRelations())) {
            intersectCount++;
        }
        /* r1,l2*/
        if(edge1.getRightRelations().intersects(edge2.getLeftRelations())) {
            intersectCount++;
        }
        /* r1,r2*/
        if(edge1.getRightRelations().intersects(edge2.getRightRelations())) {
            intersectCount++;
        }

        /* if at least three pairs of sets intersect the edges overlap*/
        return intersectCount>2;
    }

    public ArrayList<HGNode> bitSetToList(BitSet nodeSet) {
        ArrayList<HGNode> nodeList=new ArrayList<HGNode>();
        for(int i=nodeSet.nextSetBit(0);i>=0;i=nodeSet.nextSetBit(i+1)) {
            nodeList.add(nodes[i]);
        }
        return nodeList;
    }

    public BitSet listToBitSet(ArrayList<HGNode> nodeList) {
        BitSet nodeSet=new BitSet(nodes.length);
        for(int i=0;i<nodeList.size();i++) {
            nodeSet.set(nodeList.get(i).getPosition());
        }
        return nodeSet;
    }

    /**
     * returns the neighbourhood of a set of nodes. particularly,it
     * looks for neighboured nodes among the incident nodes of the
     * 'nodeList' nodes, subtracting all the excluded nodes. Also,
     * it looks for underlying representative nodes for the hyper-edges
     * that need to be added to the neighbourhood set in order to be
     * passed as connected.
     *
     * @param nodeList the nodes to find the neighbourhood of
     * @param nodeSet the bitset that represents the nodes of interest
     * @param incNodes the nodes that may be part of the neighbourhood
     * @return the neighbourhood of 'nodeSet'
     */
    public BitSet neighbourhood(ArrayList<HGNode> nodeList,BitSet nodeSet,BitSet incNodes) {
        /* This will contain the neighbourhood of nodeList*/
        BitSet neighbourhood=new BitSet(nodes.length);
        /* contains only the included nodes*/
        BitSet includedNodes=(BitSet)nodeSet.clone();
        // Included nodes are incNodes minus nodeSet, so a set is never its own neighbour.
        includedNodes.flip(0,nodes.length);
        includedNodes.and(incNodes);
        /* we get the neighbours (in the graph of simple join conditions)
         * of all nodes in the nodeList*/
        for(int i=0;i<nodeList.size();i++) {
            neighbourhood.or(nodeList.get(i).getNodes());
        }
        /* keep only the nodes that are in the set including the included nodes*/
        neighbourhood.and(includedNodes);

        ArrayList<BitSet> hypNodes=new ArrayList<BitSet>();
        // Each hyper-edge is visited twice, with i/2 as its index. Even i tests it left-to-right
        // and odd i tests it right-to-left.
        for(int i=0;i/2<hyperEdges.size();i++) {
            BitSet u;
            BitSet u2;
            BitSet v;
            BitSet v2;
            HGHyperEdge edge=hyperEdges.get(i/2);
            if(i%2==0) {
                u=(BitSet)edge.getLeftRelations().clone();
                u2=edge.getLeftRelations();
                v=(BitSet)edge.getRightRelations().clone();
                v2=edge.getRightRelations();
            }
            else {
                u=(BitSet)edge.getRightRelations().clone();
                u2=edge.getRightRelations();
                v=(BitSet)edge.getLeftRelations().clone();
                v2=edge.getLeftRelations();
            }
            /* the side u of the edge must lie completely inside the nodeSet*/
            u.and(nodeSet);
            if(u.equals(u2)) {
                /* the side v of the edge must lie completely inside the
                 * included nodes that are not part of the nodeSet*/
                v.and(includedNodes);
                if(v.equals(v2)) {
                    /* if v does not intersect with the neighbourhood set this means
                     * that this is a totally new neighbourhood that was generated
                     * by a hyper-edge. because we could have more than one hyperedges
                     * as neighbours in the hypergraph we just keep the minimum one of
                     * them*/
                    if(!v.intersects(neighbourhood)) {
                        int j=0;
                        // Only minimal hyper neighbour sets are kept. An existing subset of v
                        // stops the loop, so v is not added. An existing superset of v is dropped.
                        // An equal set counts as a subset, so duplicates are never added.
                        for(j=0;j<hypNodes.size();j++) {
                            BitSet temp=(BitSet)hypNodes.get(j).clone();
                            temp.and(v);
                            if(temp.equals(hypNodes.get(j))) {
                                //do nothing. v is superset of the existing edge
                                break;
                            }
                            else if(temp.equals(v)) {
                                hypNodes.remove(j);
                                j--;
                            }
                        }
                        if(j==hypNodes.size()) {
                            hypNodes.add(v);
                        }
                    }
                }
            }
        }
        for(int i=0;i<hypNodes.size();i++) {
            // Each hyper neighbour set is represented by its lowest node only.
            neighbourhood.set(hypNodes.get(i).nextSetBit(0));
        }

        return neighbourhood;
    }

    public LQNode solve() throws SQLException {
        // Each single node is seeded as its own plan before any pairs are built.
        for(int i=0;i<nodes.length;i++) {
            BitSet key=new BitSet(nodes.length);
            key.set(i);
            table.insert(key,new DPNode(nodes[i]));
        }
        for(int i=nodes.length-1;i>=0;i--) {
            BitSet v=new BitSet(nodes.length);
            v.set(i);
            EmitCsg(v);
            BitSet includedNodes=(BitSet)v.clone();
            // The seed set may only grow with higher-numbered nodes, so each connected set is
            // built once, from its lowest node. For example, with 4 nodes and i=1, flip(1,4)
            // clears bit 1 and leaves {2,3} included.
            includedNodes.flip(i,nodes.length);
            EnumerateCsgRec(v,includedNodes);
        }
        BitSet complete=new BitSet(nodes.length);
        complete.flip(0,nodes.length);
        DPNode dpn=table.find(complete);
        // If the full set has no plan, one more enumeration starts from the key at findMax and the
        // key at index table.size()-maxIdx-1. For example, with size 8 and maxIdx 2, that index is
        // 5.
        if(dpn==null) {
            int maxIdx=table.findMax();
            BitSet v=DPTable.indexToKey(maxIdx);
            int altIdx=table.size()-maxIdx-1;
            BitSet includedNodes=DPTable.indexToKey(altIdx);
            EmitCsg(v);
            EnumerateCsgRec(v,includedNodes);
            dpn=table.find(complete);
            if(dpn==null) {
                /* no plan covers all nodes: keep the original tree, where the selections
                 * whose joins it does not hold stay*/
                for(int i=0;i<joinList.size();i++) {
                    if(joinList.get(i).getSelNode()!=null&&joinList.get(i).getParent()==null) {
                        joinList.get(i).getSelNode().setComplexJoin(null);
                    }
                }
                return root;
            }
        }
        LQNode plan=dpn.getRoot();
        // For a root of type 207 with a parent, the new plan takes the root's place in that
        // parent.
        if(root.getType()==LQTreeConstants.JOIN) {
            LQNode parent=root.getParent();
            if(parent!=null) {
                if(parent.getChild(0)==root) {
                    parent.setChild(0,plan);
                }
                else {
                    parent.setChild(1,plan);
                }
            }
        }
        return plan;
    }

    /**
     * This method enumerates csgs for the set S1, incrementally
     * based on S1. It checks the neighbours of S1 that satisfy
     * the forbidden set and adds them to S1 in order to make
     * bigger connected subgraphs. Then it calls the method
     * EmitCsg in order to find plans for the newly generated
     * csgs. Each MakeBiggerCsg corresponds to a neighbour of
     * S1, and this method checks all the BiggerCsgs that can
     * be generated until a connected subgraph limit is reached.
     *
     * @param s1 the nodes of the current csgs
     * @param includedNodes the nodes that may be added to s1
     */
    public void EnumerateCsgRec(BitSet s1,BitSet includedNodes) {
        /* a list that will keep the nodes of current csgs*/
        ArrayList<HGNode> nodeList=bitSetToList(s1);

        /* the nodes of this third set keep the neighbourhood of
         * the current csgs, inside the appropriate limits*/
        BitSet n=neighbourhood(nodeList,s1,includedNodes);
        if(n.cardinality()>0) {
            // Nodes of this neighbourhood are removed from the set passed down, so a deeper call
            // cannot add them again in another order.
            BitSet incNodes2=(BitSet)n.clone();
            incNodes2.flip(0,nodes.length);
            incNodes2.and(includedNodes);
            /* for each node among the neighbourhood nodes n*/
            for(int i=n.nextSetBit(0);i>=0;i=n.nextSetBit(i+1)) {
                // s1 is changed in place and restored below. Callers rely on it being unchanged
                // after return.
                s1.set(i);
                DPNode plan=table.find(s1);
                /* emit only if a plan for the enlarged set
                 * is already in the table*/
                if(plan!=null) {
                    EmitCsg(s1);
                }
                EnumerateCsgRec(s1,incNodes2);
                s1.clear(i);
            }
        }
    }

    public void EmitCsg(BitSet s1) {
        BitSet includedNodes=(BitSet)s1.clone();
        int min=includedNodes.nextSetBit(0);
        // Complements come only from nodes above the lowest node of s1 that are not in s1. For
        // example, s1={1,3} with 5 nodes gives {2,4}.
        includedNodes.flip(min,nodes.length);
        ArrayList<HGNode> nodeList=bitSetToList(s1);
        /* the nodes of this third set keep the neighbourhood of
         * the s1 csgs. the space of neighbourhood depends on the
         * bounds */
        BitSet n=neighbourhood(nodeList,s1,includedNodes);
        BitSet s2=new BitSet(nodes.length);
        for(int i=n.nextSetBit(0);i>=0;i=n.nextSetBit(i+1)) {
            s2.set(i);
            if(connected(s1,s2)) {
                EmitCsgCmp(s1,s2);
            }
            EnumerateCmpRec(s1,s2,includedNodes);
            s2.clear(i);
        }
    }

    public void EnumerateCmpRec(BitSet s1,BitSet s2,BitSet includedNodes) {
        ArrayList<HGNode> nList2=bitSetToList(s2);
        BitSet n=neighbourhood(nList2,s2,includedNodes);
        for(int i=n.nextSetBit(0);i>=0;i=n.nextSetBit(i+1)) {
            s2.set(i);
            DPNode plan=table.find(s2);
            if(plan!=null) {
                if(connected(s1,s2)) {
                    EmitCsgCmp(s1,s2);
                }
            }
            s2.clear(i);
        }
        BitSet temp=(BitSet)n.clone();
        temp.flip(0,nodes.length);
        // The narrowed set is a copy, so the caller's includedNodes stays as it was for later
        // sibling branches.
        temp.and(includedNodes);
        for(int i=n.nextSetBit(0);i>=0;i=n.nextSetBit(i+1)) {
            s2.set(i);
            EnumerateCmpRec(s1,s2,temp);
            s2.clear(i);
        }
    }


    public void EmitCsgCmp(BitSet s1,BitSet s2) {
        DPNode p1,p2;
        p1=table.find(s1);
        p2=table.find(s2);
        BitSet key=(BitSet)s1.clone();
        key.or(s2);
        /* find out the joins that are common between s1,s2*/
        BitSet joins=(BitSet)p1.getJoins().clone();
        joins.and(p2.getJoins());
        // The hyper-edge of an inner join whose relations all lie in the key, on both sides of
        // this join, is applied here; a hyper-edge with a side split between s1 and s2 is open in
        // neither plan.
        for(int i=0;i<hyperEdges.size();i++) {
            HGHyperEdge edge=hyperEdges.get(i);
            BitSet rel=(BitSet)edge.getLeftRelations().clone();
            rel.or(edge.getRightRelations());
            BitSet outside=(BitSet)rel.clone();
            outside.andNot(key);
            if(outside.isEmpty()&&rel.intersects(s1)&&rel.intersects(s2)
                    &&!joinList.get(edge.getPosition()).isOuterJoin()) {
                joins.set(edge.getPosition());
            }
        }
        LQJoinNode jn;
        // A single shared join is cloned so the stored join stays childless. Several shared joins
        // are merged into one AND condition.
        if(joins.cardinality()==1) {
            jn=joinList.get(joins.nextSetBit(0)).clone();
        }
        else {
            /* here we could have multiple conditions on >2 relations.
             * Since those conditions need to be merged, we need to
             * keep one of them saved in the joins list*/
            int i=joins.nextSetBit(0);
            /* clone the join node to make it root of the subtree*/
            jn=joinList.get(i).clone();
            for(;i>=0;i=joins.nextSetBit(i+1)) {
                LQJoinNode temp=jn;
                jn=joinList.get(i);
                jn=mergeJoinNodes(jn,temp);
            }
        }
        // S1 goes to the left side if it holds left tables of the join
        if(jn.leftTables.intersects(s1)) {
            /* set left and right
             * children of jn!!*/
            if(jn.children==null) {
                jn.addChild(null);
                jn.addChild(null);
            }
            jn.setChild(0,p1.getRoot());
            jn.setChild(1,p2.getRoot());
        }
        else {
            if(jn.children==null) {
                jn.addChild(null);
                jn.addChild(null);
            }
            jn.setChild(0,p2.getRoot());
            jn.setChild(1,p1.getRoot());
        }
        // The cost is computed only after both children are attached.
        jn.computeCost();
        DPNode oldPlan=table.find(key);
        DPNode plan;
        if(oldPlan==null) {
            // The plan's join bit set is sized to the current number of joins.
            plan=new DPNode(jn,joinList.size());
            // Joins held by both children are the ones this join consumes, so xor keeps only the
            // joins still open on one side. For example, {2,5} xor {5,7} leaves {2,7} for the
            // combined key.
            BitSet pjoins=(BitSet)p1.getJoins().clone();
            pjoins.xor(p2.getJoins());
            for(int i=0;i<hyperEdges.size();i++) {
                HGHyperEdge edge=hyperEdges.get(i);
                int pos=edge.getPosition();
                // A hyper-edge becomes open for the combined key when one side lies wholly inside
                // the key and the other side is untouched. It is cleared here when its left side
                // is hit.
                if(!edge.getRightRelations().intersects(key)) {
                    BitSet left=(BitSet)edge.getLeftRelations().clone();
                    left.and(key);
                    if(left.equals(edge.getLeftRelations())) {
                        pjoins.set(pos);
                    }
                }
                else if(!edge.getLeftRelations().intersects(key)) {
                    BitSet right=(BitSet)edge.getRightRelations().clone();
                    right.and(key);
                    if(right.equals(edge.getRightRelations())) {
                        pjoins.set(pos);
                    }
                    else {
                        pjoins.clear(pos);
                    }
                }
                else {
                    pjoins.clear(pos);
                }
            }
            plan.setJoins(pjoins);
            table.insert(key,plan);
        }
        else {
            // An existing plan is replaced only by a cheaper one. The cast assumes every
            // multi-node entry has a join as its root.
            if(jn.getCost()<((LQJoinNode)oldPlan.getRoot()).getCost()) {
                table.update(key,jn);
            }
        }
        // Only inner or full outer joins are mirrored. Swapping the children of a one-sided outer
        // join would change which side keeps its unmatched rows. The mirror replaces the plan
        // stored for the key only when it is cheaper.
        if(!jn.isOuterJoin()||jn.isLeftOuterJoin()&&jn.isRightOuterJoin()) {
            LQJoinNode mirrorjn=jn.clone();
            mirrorjn.setChild(0,jn.getChild(1));
            mirrorjn.setChild(1,jn.getChild(0));
            mirrorjn.computeCost();
            if(mirrorjn.getCost()<((LQJoinNode)table.find(key).getRoot()).getCost()) {
                table.update(key,mirrorjn);
            }
        }
    }


    public boolean connected(BitSet s1,BitSet s2) {
        // Two sets count as connected when their plans share an open join, i.e. some join has one
        // end in each set. Both sets must already have a table entry.
        return table.find(s1).getJoins().intersects(table.find(s2).getJoins());
    }

    public LQJoinNode mergeJoinNodes(LQJoinNode j1,LQJoinNode j2) {
        /* if they actually refer to same condition no need
         * to merge them*/
        if(j1.getCondition()==j2.getCondition()) {
            return j1;
        }
        LQJoinNode merged=new LQJoinNode();
        LQCondNode cond=new LQCondNode();
        cond.setType(LQTreeConstants.AND);
        cond.setContent("AND");
        cond.addChild(j1.getCondition());
        cond.addChild(j2.getCondition());
        cond.setParent(merged);
        merged.setCondition(cond);
        if(j1.getFilterCondition()!=null
                &&j2.getFilterCondition()!=null) {
            LQCondNode fc=new LQCondNode();
            fc.setType(LQTreeConstants.AND);
            fc.setContent("AND");
            fc.addChild(j1.getFilterCondition());
            fc.addChild(j2.getFilterCondition());
            merged.setFilterCondition(fc);
        }
        else if(j1.getFilterCondition()!=null) {
            merged.setFilterCondition(j1.getFilterCondition());
        }
        else if(j2.getFilterCondition()!=null) {
            merged.setFilterCondition(j2.getFilterCondition());
        }
        // The merged join takes its table sides from j1 only.
        merged.setLeftTables(j1.getLeftTables());
        merged.setRightTables(j1.getRightTables());
        if(j1.isComplexJoin||j2.isComplexJoin) {
            merged.isComplexJoin=true;
        }
        return merged;
    }
}
