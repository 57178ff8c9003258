/*
 * Runs CreateSpatialIndexH2.main against a named in-memory H2 database, checking that argument
 * sets without a database URL create no bounds table and that a full set builds one and sets the
 * column's dedicated-index flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Test;

public class CreateSpatialIndexH2Test {

    @Test
    public void mainIndexesTheNamedColumnAndRefusesAWrongSetOfArguments() throws Exception {
        // The open connection keeps the named in-memory database alive for main's own connection.
        try (Connection conn = SpatialDb.open("p2main")) {
            SpatialDb.table(conn, "SOILS", new double[] { 0, 0, 1, 1 }, new double[] { 2, 2, 3, 3 });
            String tables = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'SPATIALDATAMBRTABLE%'";
            // Neither this call nor the next passes a --b: database URL, and the count below
            // expects no bounds table to appear.
            CreateSpatialIndexH2.main(new String[] { "--t:SOILS", "--c:GEOM", "--u:sa" });
            CreateSpatialIndexH2.main(new String[] { "--t:SOILS", "--b:GEOM" });
            assertEquals(0, SpatialDb.count(conn, tables));
            // The URL names the same database as conn, and the search path lets unqualified names
            // resolve in JASPA as well.
            CreateSpatialIndexH2.main(new String[] { "--b:jdbc:h2:mem:p2main;SCHEMA_SEARCH_PATH=PUBLIC,JASPA", "--u:sa", "--p:",
                    "--t:SOILS", "--c:GEOM" });
            assertEquals(Arrays.asList(1, 2), SpatialDb.query(conn, "SELECT SGID FROM SpatialDataMBRTable_SOILS_GEOM"));
            ResultSet rs = conn.createStatement().executeQuery("SELECT F_SPATIAL_INDEX_DEDICATED_COLUMN FROM JASPA.GEOMETRY_COLUMNS_EXTEND");
            rs.next();
            assertTrue(rs.getBoolean(1));
        }
    }
}
