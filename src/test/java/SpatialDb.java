import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKBWriter;

/**
 * Test helper: an in-memory database prepared with stubs/jaspa.sql, tables of boxes written as WKB
 * with JTS, and the ids a query answers.
 */
public class SpatialDb {

    public static Connection open(String name) throws SQLException {
        // The search path lets unqualified calls find the JASPA aliases. H2 drops a named
        // in-memory database when its last connection closes.
        Connection conn = DriverManager.getConnection(
                "jdbc:h2:mem:" + name + ";SCHEMA_SEARCH_PATH=PUBLIC,JASPA", "sa", "");
        conn.createStatement().execute("RUNSCRIPT FROM 'stubs/jaspa.sql'");
        return conn;
    }

    /** Creates table(GID INT, GEOM BINARY), registers GEOM in JASPA and inserts box i as GID i + 1. */
    public static void table(Connection conn, String table, double[]... boxes) throws SQLException {
        conn.createStatement().execute("CREATE TABLE " + table + "(GID INT PRIMARY KEY, GEOM BINARY)");
        PreparedStatement prep = conn.prepareStatement(
                "INSERT INTO JASPA.GEOMETRY_COLUMNS_EXTEND VALUES(?, 'GEOM', FALSE)");
        prep.setString(1, table);
        prep.execute();
        for (int i = 0; i < boxes.length; i++)
            insert(conn, table, i + 1, boxes[i]);
    }

    /** A null box inserts a null geometry. */
    public static void insert(Connection conn, String table, int gid, double[] box) throws SQLException {
        PreparedStatement prep = conn.prepareStatement("INSERT INTO " + table + "(GID, GEOM) VALUES(?, ?)");
        prep.setInt(1, gid);
        prep.setBytes(2, box == null ? null : wkb(box));
        prep.execute();
    }

    public static byte[] wkb(double[] box) {
        // Envelope takes (minX, maxX, minY, maxY), so {0,0,1,1} becomes Envelope(0,1,0,1). A box
        // of zero size gives a point or line instead of a polygon.
        return new WKBWriter().write(
                new GeometryFactory().toGeometry(new Envelope(box[0], box[2], box[1], box[3])));
    }

    /** The first column of every row, sorted. */
    public static List<Integer> ids(ResultSet rs) throws SQLException {
        List<Integer> ids = new ArrayList<Integer>();
        while (rs.next())
            ids.add(rs.getInt(1));
        // Sorted so that assertions do not depend on row order.
        Collections.sort(ids);
        return ids;
    }

    public static List<Integer> query(Connection conn, String sql) throws SQLException {
        return ids(conn.createStatement().executeQuery(sql));
    }

    public static int count(Connection conn, String sql) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(sql);
        // Returns the first column of the first row, whatever the query counts.
        rs.next();
        return rs.getInt(1);
    }
}
