/**
 * One node of an RTree. Leaves are level 1 and hold the entries' ids; an inner node holds its
 * children's node ids, each with the child's whole box. A node taken out of the tree is left at
 * level 0 until it is reused.
 */
public class Node {
    /**
     * The id is also this node's index in the tree's node list, and RTree reuses it for a new node
     * once this node is freed.
     */
    public int nodeId;
    public int level;
    /**
     * Only the first entryCount slots of ids and the four entry arrays are live; the arrays always
     * hold maxNodeEntries slots.
     */
    public int entryCount;
    public int[] ids;
    public float[] entriesMinX, entriesMinY, entriesMaxX, entriesMaxY;
    public float mbrMinX, mbrMinY, mbrMaxX, mbrMaxY;

    Node(int nodeId, int level, int maxNodeEntries) {
        this.nodeId = nodeId;
        this.level = level;
        ids = new int[maxNodeEntries];
        entriesMinX = new float[maxNodeEntries];
        entriesMinY = new float[maxNodeEntries];
        entriesMaxX = new float[maxNodeEntries];
        entriesMaxY = new float[maxNodeEntries];
    }

    public boolean isLeaf() {
        return level == 1;
    }
}
