/*
 * Tests Function through H2 SQL: each test opens its own in-memory database, builds one table of
 * boxes, registers ST_CREATE_SPIDX and calls it, which the tests expect to register the remaining
 * aliases and triggers. They then check the bounds tables the triggers keep, dropping an index,
 * loading and clearing the tree held in Function.spatialTree, and the contain and intersect
 * searches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Function's aliases as H2 calls them: ST_CREATE_SPIDX registers the rest.
 */
public class FunctionTest {

    /**
     * Asserts the create call succeeds, so each test body starts with its table already indexed.
     */
    private static Connection indexed(String db, String table, double[]... boxes) throws Exception {
        Connection conn = SpatialDb.open(db);
        SpatialDb.table(conn, table, boxes);
        conn.createStatement().execute("CREATE ALIAS JASPA.ST_CREATE_SPIDX FOR \"Function.st_createSpIndex\"");
        assertTrue(call(conn, "CALL ST_CREATE_SPIDX('" + table + "', 'GEOM')"));
        return conn;
    }

    private static boolean call(Connection conn, String sql) throws Exception {
        // rs.next moves onto the first row, whose first column is then read as a boolean.
        ResultSet rs = conn.createStatement().executeQuery(sql);
        rs.next();
        return rs.getBoolean(1);
    }

    @Test
    public void createSpatialIndexOnlyForARegisteredColumn() throws Exception {
        try (Connection conn = indexed("p2create", "SOILS", new double[] { 0, 0, 1, 1 }, new double[] { 2, 2, 3, 3 })) {
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_SOILS_GEOM"));
            assertTrue(call(conn, "SELECT F_SPATIAL_INDEX_DEDICATED_COLUMN FROM JASPA.GEOMETRY_COLUMNS_EXTEND"));
            // Underscores are escaped so LIKE matches them literally; six aliases of that pattern
            // are expected.
            assertEquals(6, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.FUNCTION_ALIASES WHERE ALIAS_SCHEMA = 'JASPA'"
                    + " AND ALIAS_NAME LIKE 'ST\\_%\\_SPIDX'"));
            assertEquals(3, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS WHERE TABLE_NAME = 'SOILS'"));
            conn.createStatement().execute("CREATE TABLE ROADS(GID INT, GEOM BINARY)");
            // ROADS is a plain table, not a registered geometry column, so creation is refused.
            assertFalse(call(conn, "CALL ST_CREATE_SPIDX('ROADS', 'GEOM')"));
            // Names in lower case, as the catalog check takes them; a row without a geometry stays out.
            SpatialDb.table(conn, "LAKES", new double[] { 0, 0, 1, 1 }, null);
            assertTrue(call(conn, "CALL ST_CREATE_SPIDX('lakes', 'geom')"));
            SpatialDb.insert(conn, "LAKES", 3, new double[] { 2, 2, 3, 3 });
            // Row 3 is inserted after creation and gets a bounds row from the trigger; row 2 has
            // no geometry and gets none.
            assertEquals(Arrays.asList(1, 3), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_LAKES_GEOM"));
        }
    }

    @Test
    public void dropSpatialIndexRemovesTableAndTriggers() throws Exception {
        try (Connection conn = indexed("p2drop", "SOILS", new double[] { 0, 0, 1, 1 })) {
            // Dropping must undo what create added: the flag, the bounds table, every trigger and
            // the trigger aliases.
            assertTrue(call(conn, "CALL ST_DROP_SPIDX('SOILS', 'GEOM')"));
            assertFalse(call(conn, "SELECT F_SPATIAL_INDEX_DEDICATED_COLUMN FROM JASPA.GEOMETRY_COLUMNS_EXTEND"));
            assertEquals(0, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'SPATIALDATAMBRTABLE%'"));
            assertEquals(0, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS"));
            assertEquals(0, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.FUNCTION_ALIASES WHERE ALIAS_NAME LIKE 'TRIGGER_SET%'"));
        }
    }

    @Test
    public void loadRebuildsTheTreeFromTheMbrTableAndCleanDropsIt() throws Exception {
        try (Connection conn = indexed("p2load", "SOILS", new double[] { 0, 0, 1, 1 })) {
            SpatialDb.insert(conn, "SOILS", 2, new double[] { 5, 5, 6, 6 });
            String query = "CALL ST_INTERSECT_SPIDX('SOILS', 'GEOM', 0, 0, 10, 10)";
            // Row 2 is not yet in the searched tree; the load below rebuilds the tree from the
            // bounds table.
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, query));
            assertTrue(call(conn, "CALL ST_LOAD_SPIDX('SOILS', 'GEOM')"));
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, query));
            // Eleven boxes overflow a leaf of the loaded tree, so its root is the node above.
            for (int gid = 3; gid <= 11; gid++)
                SpatialDb.insert(conn, "SOILS", gid, new double[] { gid, gid, gid, gid });
            assertTrue(call(conn, "CALL ST_LOAD_SPIDX('SOILS', 'GEOM')"));
            // The tree sits in a static field, so the test can inspect its root directly.
            assertFalse(Function.spatialTree.getNode(Function.spatialTree.getRootNodeId()).isLeaf());
            assertTrue(call(conn, "CALL ST_CLEAN_SPIDX('SOILS', 'GEOM')"));
            // Cleaning is expected to set that field to null.
            assertNull(Function.spatialTree);
        }
    }

    @Test
    public void containAndIntersectTellABoxAcrossTheEdgeApart() throws Exception {
        try (Connection conn = indexed("p2window", "SOILS", new double[] { 1, 1, 2, 2 }, new double[] { 4, 4, 6, 6 },
                new double[] { 8, 8, 9, 9 })) {
            // Against the window (0,0,5,5) only box 1 lies inside; box 2 crosses the edge and only
            // intersects.
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, "CALL ST_CONTAIN_SPIDX('SOILS', 'GEOM', 0, 0, 5, 5)"));
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, "SELECT * FROM ST_INTERSECT_SPIDX('SOILS', 'GEOM', 0, 0, 5, 5)"));
        }
    }

    @Test
    public void triggersKeepTheMbrTableInStep() throws Exception {
        try (Connection conn = indexed("p2trigger", "SOILS", new double[] { 0, 0, 1, 1 })) {
            String mbr = "SELECT SGID FROM SpatialDataMBRTable_SOILS_GEOM";
            // The box's top edge is 7, which the bounds table must record as YMAX.
            SpatialDb.insert(conn, "SOILS", 2, new double[] { 5, 5, 6, 7 });
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, mbr));
            assertEquals(Arrays.asList(7), SpatialDb.query(conn, "SELECT YMAX FROM SpatialDataMBRTable_SOILS_GEOM WHERE SGID = 2"));
            java.sql.PreparedStatement update = conn.prepareStatement("UPDATE SOILS SET GEOM = ? WHERE GID = 2");
            update.setBytes(1, SpatialDb.wkb(new double[] { 5, 5, 6, 9 }));
            update.execute();
            // The update trigger must rewrite the bounds row with the new top edge 9.
            assertEquals(Arrays.asList(9), SpatialDb.query(conn, "SELECT YMAX FROM SpatialDataMBRTable_SOILS_GEOM WHERE SGID = 2"));
            conn.createStatement().execute("DELETE FROM SOILS WHERE GID = 1");
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, mbr));
            // The geometry is not the last column of ROADS, and a null geometry has no bounds row.
            conn.createStatement().execute("CREATE TABLE ROADS(GID INT PRIMARY KEY, GEOM BINARY, NAME VARCHAR)");
            conn.createStatement().execute("INSERT INTO JASPA.GEOMETRY_COLUMNS_EXTEND VALUES('ROADS', 'GEOM', FALSE)");
            assertTrue(call(conn, "CALL ST_CREATE_SPIDX('ROADS', 'GEOM')"));
            SpatialDb.insert(conn, "ROADS", 1, new double[] { 1, 1, 2, 2 });
            SpatialDb.insert(conn, "ROADS", 2, null);
            // Row 2 takes row 1's geometry and row 1 then loses its own, so only row 2 keeps a
            // bounds row.
            conn.createStatement().execute("UPDATE ROADS SET GEOM = (SELECT GEOM FROM ROADS WHERE GID = 1) WHERE GID = 2");
            conn.createStatement().execute("UPDATE ROADS SET GEOM = NULL WHERE GID = 1");
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_ROADS_GEOM"));
            // A geometry whose bounds can't be read fails the INSERT, not just the bounds row.
            assertThrows(SQLException.class, () -> conn.createStatement().execute("INSERT INTO ROADS VALUES(3, X'00', 'c')"));
            // The failure reached the insert itself, so the table still has 2 rows.
            assertEquals(2, SpatialDb.count(conn, "SELECT COUNT(*) FROM ROADS"));
        }
    }
}
