/*
 * Tests FunctionIdx through H2 SQL: each test opens its own named in-memory database, registers
 * ST_INIT_IDX and calls it to index the registered geometry columns and register further aliases.
 * The assertions then read the per-column bounds tables, the ACT_IDX table, the H2 catalog for
 * aliases and triggers, and the answers of the search functions. Boxes are given as minX, minY,
 * maxX, maxY, and the expected ids number each table's rows from 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

/**
 * FunctionIdx as the user starts it in H2: ST_INIT_IDX, then its aliases in SQL. AuxIdx keeps its trees
 * for the whole JVM under table and column name, so every test uses tables of its own.
 */
public class FunctionIdxTest {

    /**
     * Only ST_INIT_IDX is created here; the other aliases are expected to come from calling it.
     */
    private static Connection init(String db) throws Exception {
        Connection conn = SpatialDb.open(db);
        conn.createStatement().execute("CREATE ALIAS JASPA.ST_INIT_IDX FOR \"FunctionIdx.st_init_IDX\"");
        return conn;
    }

    @Test
    public void initIndexesRegisteredColumnsAndRegistersAliases() throws Exception {
        try (Connection conn = init("p1init")) {
            // Both tables exist before the call, so the one call below indexes both.
            SpatialDb.table(conn, "INIT_A", new double[] { 0, 0, 1, 1 }, new double[] { 2, 2, 3, 3 });
            SpatialDb.table(conn, "INIT_B", new double[] { 5, 5, 6, 6 });
            conn.createStatement().execute("CALL JASPA.ST_INIT_IDX()");
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_INIT_A_GEOM"));
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_INIT_B_GEOM"));
            // One row is expected per indexed column.
            assertEquals(2, SpatialDb.count(conn, "SELECT COUNT(*) FROM ACT_IDX"));
            assertEquals(4, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.FUNCTION_ALIASES WHERE ALIAS_SCHEMA = 'JASPA'"
                    + " AND ALIAS_NAME IN ('ST_CREATE_SPIDX', 'ST_CONTAINS_SPIDX', 'ST_INTERSECTS_SPIDX', '_ST_INTERSECTS')"));
        }
    }

    @Test
    public void createSpatialIndexOnlyForARegisteredColumn() throws Exception {
        try (Connection conn = init("p1create")) {
            // Called before CREATE_A exists, so that table is indexed only by the explicit
            // ST_CREATE_SPIDX below.
            conn.createStatement().execute("CALL JASPA.ST_INIT_IDX()");
            SpatialDb.table(conn, "CREATE_A", new double[] { 0, 0, 1, 1 });
            ResultSet rs = conn.createStatement().executeQuery("CALL JASPA.ST_CREATE_SPIDX('CREATE_A', 'GEOM')");
            rs.next();
            assertTrue(rs.getBoolean(1));
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_CREATE_A_GEOM"));
            assertEquals(1, SpatialDb.count(conn, "SELECT COUNT(*) FROM ACT_IDX WHERE TABLENAME = 'CREATE_A'"));
            // Three triggers are expected on the table once it is indexed.
            assertEquals(3, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS WHERE TABLE_NAME = 'CREATE_A'"));
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, "CALL JASPA.ST_CONTAINS_SPIDX('CREATE_A', 'GEOM', 0, 0, 1, 1)"));
            // Created with plain SQL and not registered as a geometry column, so the call below
            // answers false.
            conn.createStatement().execute("CREATE TABLE CREATE_B(GID INT, GEOM BINARY)");
            rs = conn.createStatement().executeQuery("CALL JASPA.ST_CREATE_SPIDX('CREATE_B', 'GEOM')");
            rs.next();
            assertFalse(rs.getBoolean(1));
            // Names in lower case, as the catalog check takes them; a row without a geometry stays out.
            SpatialDb.table(conn, "CREATE_C", new double[] { 0, 0, 1, 1 }, null);
            rs = conn.createStatement().executeQuery("CALL JASPA.ST_CREATE_SPIDX('create_c', 'geom')");
            rs.next();
            assertTrue(rs.getBoolean(1));
            // Inserted after indexing, so the triggers must put row 3 in the tree; row 2 has no
            // geometry and stays out.
            SpatialDb.insert(conn, "CREATE_C", 3, new double[] { 2, 2, 3, 3 });
            assertEquals(Arrays.asList(1, 3), SpatialDb.query(conn, "CALL JASPA.ST_CONTAINS_SPIDX('CREATE_C', 'GEOM', 0, 0, 5, 5)"));
        }
    }

    @Test
    public void containsAndIntersectsTellABoxAcrossTheEdgeApart() throws Exception {
        try (Connection conn = init("p1window")) {
            // Against the window (0,0,5,5): box 1 lies inside, box 2 runs past the edge to 6, box
            // 3 lies outside.
            SpatialDb.table(conn, "WINDOW_A", new double[] { 1, 1, 2, 2 }, new double[] { 4, 4, 6, 6 },
                    new double[] { 8, 8, 9, 9 });
            // Init runs after the rows exist, so the tree is built from them.
            conn.createStatement().execute("CALL JASPA.ST_INIT_IDX()");
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, "CALL JASPA.ST_CONTAINS_SPIDX('WINDOW_A', 'GEOM', 0, 0, 5, 5)"));
            // The intersects search is also usable as a table function in FROM.
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, "SELECT * FROM JASPA.ST_INTERSECTS_SPIDX('WINDOW_A', 'GEOM', 0, 0, 5, 5)"));
        }
    }

    @Test
    public void intersectsComparesTheStoredBoxesOfTwoGeometries() throws Exception {
        try (Connection conn = init("p1mbr")) {
            SpatialDb.table(conn, "MBR_A", new double[] { 0, 0, 4, 4 });
            // MBR_A's box (0,0,4,4) overlaps B's first box (3,3,5,5) but not its second (7,7,8,8).
            SpatialDb.table(conn, "MBR_B", new double[] { 3, 3, 5, 5 }, new double[] { 7, 7, 8, 8 });
            conn.createStatement().execute("CALL JASPA.ST_INIT_IDX()");
            String sql = "SELECT JASPA._ST_INTERSECTS(A.GEOM, 'MBR_A', 'GEOM', B.GEOM, 'MBR_B', 'GEOM') FROM MBR_A A, MBR_B B"
                    + " WHERE B.GID = ";
            // Expected 1 for the overlapping pair and 0 for the separate one.
            assertEquals(1, SpatialDb.count(conn, sql + 1));
            assertEquals(0, SpatialDb.count(conn, sql + 2));
        }
    }

    @Test
    public void triggersKeepTheirOwnTableAndTreeInStep() throws Exception {
        try (Connection conn = init("p1trigger")) {
            SpatialDb.table(conn, "TRIG_A", new double[] { 1, 1, 2, 2 });
            // Two indexed tables with separate trees, so a change to one must not show in the
            // other's answers.
            SpatialDb.table(conn, "TRIG_B", new double[] { 6, 6, 7, 7 });
            conn.createStatement().execute("CREATE TABLE TRIG_C(GID INT PRIMARY KEY, GEOM BINARY, NAME VARCHAR)");
            // Registers TRIG_C as a geometry column by hand so init indexes it.
            conn.createStatement().execute("INSERT INTO JASPA.GEOMETRY_COLUMNS_EXTEND VALUES('TRIG_C', 'GEOM', FALSE)");
            conn.createStatement().execute("CALL JASPA.ST_INIT_IDX()");
            String queryA = "CALL JASPA.ST_CONTAINS_SPIDX('TRIG_A', 'GEOM', 0, 0, 10, 10)";
            String queryB = "CALL JASPA.ST_CONTAINS_SPIDX('TRIG_B', 'GEOM', 0, 0, 10, 10)";
            // The insert trigger must add row 2 to both the bounds table and the tree.
            SpatialDb.insert(conn, "TRIG_B", 2, new double[] { 3, 3, 4, 4 });
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_TRIG_B_GEOM"));
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, queryB));
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, queryA));
            PreparedStatement update = conn.prepareStatement("UPDATE TRIG_B SET GEOM = ? WHERE GID = 2");
            update.setBytes(1, SpatialDb.wkb(new double[] { 7, 7, 8, 8 }));
            update.execute();
            // Row 2 moved from (3,3,4,4) to (7,7,8,8): the window (6.5,6.5,8.5,8.5) contains it
            // but not row 1 at (6,6,7,7), and the empty answer for the old place shows the old box
            // left the tree.
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, "CALL JASPA.ST_CONTAINS_SPIDX('TRIG_B', 'GEOM', 6.5, 6.5, 8.5, 8.5)"));
            assertEquals(Arrays.asList(), SpatialDb.query(conn, "CALL JASPA.ST_CONTAINS_SPIDX('TRIG_B', 'GEOM', 2.5, 2.5, 4.5, 4.5)"));
            // Row 2's new box (7,7,8,8) meets row 1's (6,6,7,7) only at the corner (7,7), which is
            // expected to count as intersecting.
            assertEquals(1, SpatialDb.count(conn, "SELECT JASPA._ST_INTERSECTS(A.GEOM, 'TRIG_B', 'GEOM', B.GEOM, 'TRIG_B', 'GEOM')"
                    + " FROM TRIG_B A, TRIG_B B WHERE A.GID = 2 AND B.GID = 1"));
            // The delete trigger must drop row 1 from both the bounds table and the tree.
            conn.createStatement().execute("DELETE FROM TRIG_B WHERE GID = 1");
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_TRIG_B_GEOM"));
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, queryB));
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, queryA));
            // The geometry is not the last column of TRIG_C, and a null geometry has no entry.
            String queryC = "CALL JASPA.ST_CONTAINS_SPIDX('TRIG_C', 'GEOM', 0, 0, 10, 10)";
            SpatialDb.insert(conn, "TRIG_C", 1, new double[] { 1, 1, 2, 2 });
            SpatialDb.insert(conn, "TRIG_C", 2, null);
            assertEquals(Arrays.asList(1), SpatialDb.query(conn, queryC));
            // Row 2 takes row 1's geometry, then row 1 loses its own, so the entry must move from
            // id 1 to id 2.
            conn.createStatement().execute("UPDATE TRIG_C SET GEOM = (SELECT GEOM FROM TRIG_C WHERE GID = 1) WHERE GID = 2");
            conn.createStatement().execute("UPDATE TRIG_C SET GEOM = NULL WHERE GID = 1");
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, queryC));
            assertEquals(Arrays.asList(2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_TRIG_C_GEOM"));
            // A geometry whose box can't be read fails the INSERT, not just the index.
            assertThrows(SQLException.class, () -> conn.createStatement().execute("INSERT INTO TRIG_C VALUES(3, X'00', 'c')"));
            // The trigger's failure made the whole insert fail, so the table still has 2 rows.
            assertEquals(2, SpatialDb.count(conn, "SELECT COUNT(*) FROM TRIG_C"));
            // Started again, the searches answer from the trees that the new triggers keep.
            conn.createStatement().execute("CALL JASPA.ST_INIT_IDX()");
            SpatialDb.insert(conn, "TRIG_A", 2, new double[] { 3, 3, 4, 4 });
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, queryA));
        }
    }
}
