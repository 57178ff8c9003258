/*
 * Tests an RTree with nodes of 3 to 6 entries, built from boxes given as min x, min y, max x, max
 * y. Window searches run through CreateSpatialIndexH2 must match a brute-force scan, both before
 * and after half the entries are deleted. Rectangle's contains and intersects must count shared
 * edges, and rTreeView must print each node id once. The searches read the tree from the static
 * field CreateSpatialIndexH2.arbolR, so it is set before any query. Seeded Random instances make
 * every run use the same boxes and windows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;

public class RTreeTest {

    /**
     * Each entry's id is its index in boxes, so search answers can be compared with a scan by
     * index. With capacity 6 and 400 boxes the tree splits many times.
     */
    private static RTree tree(float[][] boxes) {
        RTree tree = new RTree();
        Properties props = new Properties();
        props.setProperty("maxNodeEntries", "6");
        props.setProperty("minNodeEntries", "3");
        tree.init(props);
        for (int i = 0; i < boxes.length; i++)
            tree.add(new Rectangle(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]), i);
        return tree;
    }

    private static float[][] randomBoxes(Random random, int count) {
        float[][] boxes = new float[count][];
        for (int i = 0; i < count; i++) {
            float x = random.nextInt(100), y = random.nextInt(100);
            // Widths and heights run from 0 to 9, so zero-width and zero-height boxes occur.
            boxes[i] = new float[] { x, y, x + random.nextInt(10), y + random.nextInt(10) };
        }
        return boxes;
    }

    // Every window answer of the two searches equals a brute-force scan of the boxes still present.
    private static void assertSearchesMatch(RTree tree, float[][] boxes, Random random) throws Exception {
        // The search calls below take their tree from this field rather than from the null
        // connection they are given.
        CreateSpatialIndexH2.arbolR = tree;
        for (int w = 0; w < 30; w++) {
            // Corners run from -5 to 104, past the 0 to 108 box range, so some windows catch few
            // or no boxes.
            float x = random.nextInt(110) - 5, y = random.nextInt(110) - 5;
            float x1 = x + random.nextInt(40), y1 = y + random.nextInt(40);
            List<Integer> inside = new ArrayList<Integer>(), meeting = new ArrayList<Integer>();
            for (int i = 0; i < boxes.length; i++) {
                // A null marks a box already deleted from the tree.
                if (boxes[i] == null)
                    continue;
                if (Rectangle.contains(x, y, x1, y1, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]))
                    inside.add(i);
                if (Rectangle.intersects(x, y, x1, y1, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]))
                    meeting.add(i);
            }
            // The expected lists are built in ascending index order and SpatialDb.ids sorts its
            // result, so plain list equality is enough.
            assertEquals(inside, SpatialDb.ids(CreateSpatialIndexH2.getContainFunction(null, "T", "G", x, y, x1, y1)));
            assertEquals(meeting, SpatialDb.ids(CreateSpatialIndexH2.getIntersectFunction(null, "T", "G", x, y, x1, y1)));
        }
    }

    @Test
    public void searchesAnswerRightAfterAddsAndDeletes() throws Exception {
        Random random = new Random(11);
        float[][] boxes = randomBoxes(random, 400);
        RTree tree = tree(boxes);
        assertEquals(400, tree.size());
        assertSearchesMatch(tree, boxes, random);
        // Even indices are deleted, leaving 200 of the 400 entries.
        for (int i = 0; i < boxes.length; i += 2) {
            assertTrue(tree.delete(new Rectangle(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]), i));
            boxes[i] = null;
        }
        assertEquals(200, tree.size());
        assertSearchesMatch(tree, boxes, random);
        // An entry is only taken out under its own box and id.
        assertFalse(tree.delete(new Rectangle(boxes[1][0], boxes[1][1], boxes[1][2], boxes[1][3]), 3));
        assertEquals(200, tree.size());
    }

    @Test
    public void containsAndIntersectsIncludeTouchingEdges() {
        // A box edge at x = 10 on the window's edge counts as inside, while x = 11 does not.
        assertTrue(Rectangle.contains(0, 0, 10, 10, 2, 2, 10, 5));
        assertFalse(Rectangle.contains(0, 0, 10, 10, 2, 2, 11, 5));
        // Boxes meeting only at the corner (10, 10) intersect, but a 0.5 gap does not.
        assertTrue(Rectangle.intersects(0, 0, 10, 10, 10, 10, 12, 12));
        assertFalse(Rectangle.intersects(0, 0, 10, 10, 10.5f, 0, 12, 10));
        assertFalse(Rectangle.intersects(0, 0, 10, 10, 0, 10.5f, 10, 12));
    }

    @Test
    public void rTreeViewPrintsEveryNode() throws Exception {
        Random random = new Random(5);
        float[][] boxes = randomBoxes(random, 60);
        RTree tree = tree(boxes);
        for (int i = 0; i < 30; i++)
            tree.delete(new Rectangle(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]), i);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The finally block restores System.out even if rTreeView throws.
        System.setOut(new PrintStream(out, true));
        try {
            CreateSpatialIndexH2.rTreeView(tree);
        } finally {
            System.setOut(stdout);
        }
        String view = out.toString();
        for (int id = 0; id <= tree.getHighestUsedNodeId(); id++)
            assertTrue(view.contains("Node id=" + id + ", Rectangle= "));
        // Splitting on the marker gives one more piece than it has occurrences, so each node id
        // appears exactly once.
        assertEquals(tree.getHighestUsedNodeId() + 1, view.split("Node id=").length - 1);
    }
}
