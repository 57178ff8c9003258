/*
 * Keeps rectangles with integer ids in a tree of Node objects stored in a list, where a node's
 * index in the list is its id and parents refer to children only by that id. init must run first:
 * it reads the fan-out bounds and creates an empty leaf as the root. add walks from the root to
 * the leaf that grows least, recording the path, then climbs back refreshing each parent's copy of
 * its child's box and passing any split sibling up, growing a new root when the old one splits.
 * delete finds the leaf by a contained-box search, climbs the same path detaching underfull nodes,
 * re-inserts their entries at their own level, then drops single-child roots.
 */
import gnu.trove.TIntStack;

import java.util.ArrayList;
import java.util.Properties;

/**
 * In-memory R-tree: entries go down the path that needs the least enlargement, a full node is
 * split quadratically, and a delete condenses the path, re-inserting what an underfull node held.
 * Node ids run from 0 to getHighestUsedNodeId(); a node taken out of the tree is left at level 0
 * and its id is reused for the next new node.
 */
public class RTree {
    /**
     * Capacity of every node's arrays; a node already holding this many entries splits on its next
     * insert.
     */
    public int maxNodeEntries;
    /**
     * Lower bound used by delete to detach a node and by the split to force entries into a small
     * group.
     */
    private int minNodeEntries;
    /**
     * Changes when the root splits in add or when delete collapses an inner root that has one
     * child.
     */
    public int rootNodeId;
    /**
     * Counts entries added through the public add minus successful deletes; the re-insertions
     * inside delete don't change it.
     */
    private int size;
    /**
     * Indexed by node id; nodes are never removed from the list, only freed, so ids stay stable.
     */
    private ArrayList<Node> nodes;
    /**
     * Ids of freed nodes, handed out by newNode last-freed first before the list grows.
     */
    private TIntStack freeNodeIds;

    /**
     * Must be called before any other method, since it creates the list, the stack and the root.
     * Missing properties default to 10 and 5; a non-numeric value makes parseInt throw
     * NumberFormatException. Calling it again starts an empty tree whose root has id 0.
     */
    public void init(Properties props) {
        maxNodeEntries = Integer.parseInt(props.getProperty("maxNodeEntries", "10"));
        minNodeEntries = Integer.parseInt(props.getProperty("minNodeEntries", "5"));
        nodes = new ArrayList<Node>();
        freeNodeIds = new TIntStack();
        size = 0;
        rootNodeId = newNode(1).nodeId;
    }

    public void add(Rectangle r, int id) {
        add(r.minX, r.minY, r.maxX, r.maxY, id, 1);
        // Counted only after the insert returns, so an exception during the insert leaves size
        // unchanged.
        size++;
    }

    public boolean delete(Rectangle r, int id) {
        // Filled by findLeaf with node ids from the root down to the leaf holding the entry.
        TIntStack path = new TIntStack();
        // Both the box and the id must match exactly; with no such leaf entry, delete returns
        // false and changes nothing.
        if (!findLeaf(getNode(rootNodeId), r, id, path))
            return false;
        Node n = getNode(path.pop());
        // indexOf is non-negative here, because findLeaf only succeeded after finding this same
        // entry in this leaf.
        removeEntry(n, indexOf(n, r, id));
        // Nodes cut from the path; their entries are re-inserted only after the whole path has
        // been repaired, so the re-inserts descend through up-to-date boxes.
        ArrayList<Node> removed = new ArrayList<Node>();
        while (path.size() > 0) {
            Node parent = getNode(path.pop());
            // Looked up before the parent changes, since removeEntry moves the parent's last entry
            // into the removed slot.
            int i = childIndex(parent, n);
            // An underfull node is cut from its parent rather than merged: with minNodeEntries 5,
            // a leaf left with 4 entries is detached and its 4 entries are re-inserted. The root
            // is never tested here, because it only ever becomes n after the last pass.
            if (n.entryCount < minNodeEntries) {
                removeEntry(parent, i);
                removed.add(n);
            } else {
                // Refreshes the parent's copy of the child's box, which may have shrunk.
                setEntry(parent, i, n.mbrMinX, n.mbrMinY, n.mbrMaxX, n.mbrMaxY, n.nodeId);
                fit(parent);
            }
            n = parent;
        }
        // Each entry goes back into a node of the detached node's level, so a leaf's entries land
        // in a leaf and an inner node's children are reattached whole as subtrees.
        for (Node o : removed) {
            for (int i = 0; i < o.entryCount; i++)
                add(o.entriesMinX[i], o.entriesMinY[i], o.entriesMaxX[i], o.entriesMaxY[i], o.ids[i], o.level);
            // Freed only after its entries have been copied out, since free resets entryCount and
            // later re-inserts may reuse the id through newNode.
            free(o);
        }
        Node root = getNode(rootNodeId);
        // A root with one child is replaced by that child, repeatedly, so no chain of single-child
        // roots is kept; a root leaf stays even when empty.
        while (!root.isLeaf() && root.entryCount == 1) {
            rootNodeId = root.ids[0];
            free(root);
            root = getNode(rootNodeId);
        }
        size--;
        return true;
    }

    public Node getNode(int id) {
        // Throws IndexOutOfBoundsException for an id above getHighestUsedNodeId; a freed id
        // returns a node at level 0.
        return nodes.get(id);
    }

    public int getHighestUsedNodeId() {
        // Includes freed nodes, since the list never shrinks.
        return nodes.size() - 1;
    }

    public int size() {
        return size;
    }

    public int getRootNodeId() {
        return rootNodeId;
    }

    // Puts an entry into a node of the given level: a leaf entry at level 1, a subtree above it.
    private void add(float minX, float minY, float maxX, float maxY, int id, int level) {
        // Ids of the nodes passed on the way down, deepest last, so popping climbs back toward the
        // root.
        TIntStack path = new TIntStack();
        Node n = getNode(rootNodeId);
        // Stops at the first node of the requested level: 1 for data entries, higher for subtrees
        // re-inserted by delete.
        while (n.level > level) {
            path.push(n.nodeId);
            int best = 0;
            float bestGrowth = Float.MAX_VALUE, bestArea = Float.MAX_VALUE;
            for (int i = 0; i < n.entryCount; i++) {
                float area = area(n.entriesMinX[i], n.entriesMinY[i], n.entriesMaxX[i], n.entriesMaxY[i]);
                // Least enlargement wins and ties go to the smaller box. Example: children
                // (0,0,2,2) of area 4 and (5,5,6,6) of area 1, new box (1,1,3,3): the first grows
                // to (0,0,3,3), area 9, growth 5; the second to (1,1,6,6), area 25, growth 24; so
                // the first is chosen.
                float growth = area(Math.min(minX, n.entriesMinX[i]), Math.min(minY, n.entriesMinY[i]),
                        Math.max(maxX, n.entriesMaxX[i]), Math.max(maxY, n.entriesMaxY[i])) - area;
                if (growth < bestGrowth || (growth == bestGrowth && area < bestArea)) {
                    best = i;
                    bestGrowth = growth;
                    bestArea = area;
                }
            }
            n = getNode(n.ids[best]);
        }
        // Non-null when n was full and split; the sibling must then be linked into n's parent.
        Node split = addEntry(n, minX, minY, maxX, maxY, id);
        while (path.size() > 0) {
            Node parent = getNode(path.pop());
            // n is still this parent's child even after a split, because the split keeps n's id
            // and only creates a new sibling.
            int i = childIndex(parent, n);
            // The parent's stored copy of n's box is refreshed first, because the insert or split
            // changed it.
            setEntry(parent, i, n.mbrMinX, n.mbrMinY, n.mbrMaxX, n.mbrMaxY, n.nodeId);
            fit(parent);
            // Adding the sibling can split the parent in turn, so a split moves up one level per
            // pass.
            if (split != null)
                split = addEntry(parent, split.mbrMinX, split.mbrMinY, split.mbrMaxX, split.mbrMaxY, split.nodeId);
            n = parent;
        }
        // The loop ended at the root, so a split there needs a new root one level higher holding
        // both halves.
        if (split != null) {
            Node root = newNode(n.level + 1);
            addEntry(root, n.mbrMinX, n.mbrMinY, n.mbrMaxX, n.mbrMaxY, n.nodeId);
            addEntry(root, split.mbrMinX, split.mbrMinY, split.mbrMaxX, split.mbrMaxY, split.nodeId);
            rootNodeId = root.nodeId;
        }
    }

    // Appends the entry, or splits a full node and returns the new sibling.
    private Node addEntry(Node n, float minX, float minY, float maxX, float maxY, int id) {
        // Room left: append at the end and refit; no node is created.
        if (n.entryCount < maxNodeEntries) {
            setEntry(n, n.entryCount++, minX, minY, maxX, maxY, id);
            fit(n);
            return null;
        }
        // The full node's entries plus the new one, copied out so n can be refilled from scratch.
        int count = maxNodeEntries + 1;
        float[] x0 = new float[count], y0 = new float[count], x1 = new float[count], y1 = new float[count];
        int[] ids = new int[count];
        for (int i = 0; i < maxNodeEntries; i++) {
            x0[i] = n.entriesMinX[i];
            y0[i] = n.entriesMinY[i];
            x1[i] = n.entriesMaxX[i];
            y1[i] = n.entriesMaxY[i];
            ids[i] = n.ids[i];
        }
        x0[maxNodeEntries] = minX;
        y0[maxNodeEntries] = minY;
        x1[maxNodeEntries] = maxX;
        y1[maxNodeEntries] = maxY;
        ids[maxNodeEntries] = id;
        // The two seeds are the pair that would waste the most area together.
        int seed1 = 0, seed2 = 1;
        // Starts at the lowest float so the first pair always becomes the seeds, even when heavy
        // overlap makes every waste negative. Example: (0,0,1,1) and (9,9,10,10) waste 100 - 1 - 1
        // = 98.
        float worst = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                float waste = area(Math.min(x0[i], x0[j]), Math.min(y0[i], y0[j]), Math.max(x1[i], x1[j]),
                        Math.max(y1[i], y1[j])) - area(x0[i], y0[i], x1[i], y1[i]) - area(x0[j], y0[j], x1[j], y1[j]);
                if (waste > worst) {
                    worst = waste;
                    seed1 = i;
                    seed2 = j;
                }
            }
        }
        // The sibling takes n's level, since both hold entries of the same kind.
        Node sibling = newNode(n.level);
        boolean[] placed = new boolean[count];
        // Resetting the count reuses n's arrays; the old entries live on in the copies above.
        n.entryCount = 0;
        addEntry(n, x0[seed1], y0[seed1], x1[seed1], y1[seed1], ids[seed1]);
        addEntry(sibling, x0[seed2], y0[seed2], x1[seed2], y1[seed2], ids[seed2]);
        placed[seed1] = placed[seed2] = true;
        // left counts the entries still to place, one per pass; with maxNodeEntries 10 that is 9
        // passes after the two seeds.
        for (int left = count - 2; left > 0; left--) {
            // The next entry is the one with the strongest preference; a group that needs all that
            // is left to reach minNodeEntries takes it.
            int next = -1;
            // most starts below any absolute difference, so some unplaced entry is always chosen
            // while left is positive.
            float most = -1, growthN = 0, growthS = 0;
            for (int i = 0; i < count; i++) {
                if (placed[i])
                    continue;
                float gN = growth(n, x0[i], y0[i], x1[i], y1[i]);
                float gS = growth(sibling, x0[i], y0[i], x1[i], y1[i]);
                if (Math.abs(gN - gS) > most) {
                    most = Math.abs(gN - gS);
                    next = i;
                    growthN = gN;
                    growthS = gS;
                }
            }
            Node group;
            // With the defaults 10 and 5: if the sibling holds 2 entries with 3 left, all 3 go to
            // it so it reaches 5. Since each pass either keeps a group's count plus left unchanged
            // or lowers it by one, neither group can skip past minNodeEntries.
            if (n.entryCount + left == minNodeEntries)
                group = n;
            else if (sibling.entryCount + left == minNodeEntries)
                group = sibling;
            else if (growthN != growthS)
                group = growthN < growthS ? n : sibling;
            else
                group = n.entryCount <= sibling.entryCount ? n : sibling;
            addEntry(group, x0[next], y0[next], x1[next], y1[next], ids[next]);
            placed[next] = true;
        }
        // n keeps its id and its slot in the parent; the caller must link the returned sibling.
        return sibling;
    }

    private boolean findLeaf(Node n, Rectangle r, int id, TIntStack path) {
        // The id is pushed on entry and popped on failure, so on success path holds exactly the
        // nodes from root to leaf.
        path.push(n.nodeId);
        if (n.isLeaf()) {
            if (indexOf(n, r, id) >= 0)
                return true;
        } else {
            for (int i = 0; i < n.entryCount; i++) {
                // Only subtrees whose stored box contains the whole target are searched; several
                // may qualify, and the first that holds the entry wins.
                if (Rectangle.contains(n.entriesMinX[i], n.entriesMinY[i], n.entriesMaxX[i], n.entriesMaxY[i],
                        r.minX, r.minY, r.maxX, r.maxY) && findLeaf(getNode(n.ids[i]), r, id, path))
                    return true;
            }
        }
        path.pop();
        return false;
    }

    private static int childIndex(Node parent, Node child) {
        // Precondition: the child is among the parent's entries, since the scan has no bound of
        // its own.
        int i = 0;
        while (parent.ids[i] != child.nodeId)
            i++;
        return i;
    }

    private static int indexOf(Node leaf, Rectangle r, int id) {
        for (int i = 0; i < leaf.entryCount; i++) {
            // Matches by id and by exact float equality of all four bounds, so the box given to
            // delete must equal the stored one.
            if (leaf.ids[i] == id && leaf.entriesMinX[i] == r.minX && leaf.entriesMinY[i] == r.minY
                    && leaf.entriesMaxX[i] == r.maxX && leaf.entriesMaxY[i] == r.maxY)
                return i;
        }
        return -1;
    }

    private Node newNode(int level) {
        // A reused node keeps its old arrays; free already set its entryCount to 0, so only the
        // level needs setting.
        if (freeNodeIds.size() > 0) {
            Node n = getNode(freeNodeIds.pop());
            n.level = level;
            return n;
        }
        // A new node's id is its index in the list, which getNode relies on.
        Node n = new Node(nodes.size(), level, maxNodeEntries);
        nodes.add(n);
        return n;
    }

    private void free(Node n) {
        // Level 0 marks the node as out of the tree.
        n.level = 0;
        n.entryCount = 0;
        freeNodeIds.push(n.nodeId);
    }

    private static void removeEntry(Node n, int i) {
        // Moves the last entry into slot i, so entry order isn't kept; when i is the last slot it
        // is simply dropped.
        n.entryCount--;
        setEntry(n, i, n.entriesMinX[n.entryCount], n.entriesMinY[n.entryCount], n.entriesMaxX[n.entryCount],
                n.entriesMaxY[n.entryCount], n.ids[n.entryCount]);
        fit(n);
    }

    private static void setEntry(Node n, int i, float minX, float minY, float maxX, float maxY, int id) {
        n.entriesMinX[i] = minX;
        n.entriesMinY[i] = minY;
        n.entriesMaxX[i] = maxX;
        n.entriesMaxY[i] = maxY;
        n.ids[i] = id;
    }

    // Makes the node's box the tight box of its entries.
    private static void fit(Node n) {
        // An empty node ends with an inverted box: its minimum at the largest float and its
        // maximum at the lowest.
        n.mbrMinX = n.mbrMinY = Float.MAX_VALUE;
        n.mbrMaxX = n.mbrMaxY = -Float.MAX_VALUE;
        for (int i = 0; i < n.entryCount; i++) {
            n.mbrMinX = Math.min(n.mbrMinX, n.entriesMinX[i]);
            n.mbrMinY = Math.min(n.mbrMinY, n.entriesMinY[i]);
            n.mbrMaxX = Math.max(n.mbrMaxX, n.entriesMaxX[i]);
            n.mbrMaxY = Math.max(n.mbrMaxY, n.entriesMaxY[i]);
        }
    }

    private static float growth(Node n, float minX, float minY, float maxX, float maxY) {
        // How much n's box would grow to take in the given box; zero when n's box already contains
        // it.
        return area(Math.min(minX, n.mbrMinX), Math.min(minY, n.mbrMinY), Math.max(maxX, n.mbrMaxX),
                Math.max(maxY, n.mbrMaxY)) - area(n.mbrMinX, n.mbrMinY, n.mbrMaxX, n.mbrMaxY);
    }

    private static float area(float minX, float minY, float maxX, float maxY) {
        // Example: (1,1,3,4) gives 2 × 3 = 6.
        return (maxX - minX) * (maxY - minY);
    }
}
