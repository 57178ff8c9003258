/*
 * Keeps a per-column box table and an in-memory tree index in step with the inserts, updates and
 * deletes on one table's geometry column. H2 calls init, which registers the instance in a static
 * map keyed by database and trigger name. The static setTriggerData must then name the geometry
 * column, which reruns the column lookup and reads the tree slot from ACT_IDX. Each fire turns the
 * geometry bytes into hex and asks the database for the box with ST_xmin, ST_ymin, ST_xmax and
 * ST_ymax. It then changes the SpatialDataMBRTable_ side table and passes the same box to
 * AuxIdx.updateIDX; close and remove take the instance out of the map.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.h2.api.Trigger;

public class TriggerIdx implements Trigger {

    /**
     * Key is the database prefix from getPrefix plus the trigger name, so the static
     * setTriggerData can reach the instance H2 created and equal trigger names in different
     * databases do not clash.
     */
    private static final Map<String, TriggerIdx> TRIGGERS = Collections
            .synchronizedMap(new HashMap<String, TriggerIdx>());
    /**
     * Name of the geometry column; it also forms the side table's name suffix.
     */
    private String triggerData;
    private String schema;
    private String tbname;
    private int trtype;
    /**
     * 0-based index of the geometry column in the row arrays that fire receives.
     */
    private int pos;
    /**
     * Tree slot read from ACT_IDX and handed to every AuxIdx.updateIDX call.
     */
    private int treepos;

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so the output is twice as
     * long. The 0xf masks drop sign extension: byte -1 gives "FF" and 0x3C gives "3C".
     */
    public static String byteArrayToString(byte[] in) {
        char[] out = new char[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            out[i * 2] = "0123456789ABCDEF".charAt((in[i] >> 4) & 0xf);
            out[i * 2 + 1] = "0123456789ABCDEF".charAt(in[i] & 0xf);
        }
        return new String(out);
    }

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName,
            boolean before, int type) throws SQLException {
        // A later init for the same database and trigger name replaces the earlier map entry.
        TriggerIdx.TRIGGERS.put(getPrefix(conn) + triggerName, this);
        this.schema = schemaName;
        this.tbname = tableName;
        this.trtype = type;
        // JDBC orders getColumns rows by ordinal position, so the counted index lines up with the
        // row arrays H2 passes to fire.
        ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null);
        this.pos = 0;
        String column = "";
        while (rs.next()) {
            column = rs.getString("COLUMN_NAME");
            // triggerData is only set by setTriggerData, which needs this instance to be
            // registered already and then runs init again. While it is still null, equals never
            // matches and the loop runs through every column.
            if (column.equals(this.triggerData)) {
                break;
            }
            this.pos++;
        }
        rs.close();
        // The loop leaves pos at the matched column's 0-based index, or at the column count if
        // nothing matched; then the decrement takes the last column. With columns ID, GEOM, NAME
        // and triggerData "GEOM", pos is 1.
        if (!column.equals(this.triggerData)) {
            this.pos--;
        }
        System.out.println("Trigerdata inicio:" + this.triggerData + " COL:" + column + " Pos:"
                + this.pos);
        System.out.println("Tabla en init:" + this.tbname + " Campo:" + column);
    }

    @Override
    public void fire(Connection conn, Object[] old, Object[] row) throws SQLException {
        System.out.println("Tipo de operacion:" + this.trtype);
        System.out.println("Trigerdata disparo:" + this.triggerData);
        // A null geometry has no box and no entry, so an UPDATE from null adds one and an UPDATE
        // to null takes it out.
        int type = this.trtype != UPDATE ? this.trtype
                : old[this.pos] == null ? INSERT : row[this.pos] == null ? DELETE : UPDATE;
        // An insert with a null geometry leaves both the side table and the tree untouched.
        if (type == INSERT && row[this.pos] != null) {
            String geomFromTrigger = byteArrayToString((byte[]) row[this.pos]);
            try {
                Statement stmt = conn.createStatement();
                // The hex text is embedded as a literal; the single result row holds minx, miny,
                // maxx and maxy in that order.
                ResultSet rs = stmt.executeQuery(
                        "SELECT ST_xmin('" + geomFromTrigger + "') as minx,"
                                + "ST_ymin('" + geomFromTrigger + "') as miny,"
                                + "ST_xmax('" + geomFromTrigger + "') as maxx,"
                                + "ST_ymax('" + geomFromTrigger + "') as maxy");
                rs.next();
                PreparedStatement prep = conn.prepareStatement("INSERT INTO SpatialDataMBRTable_"
                        + this.tbname + "_" + this.triggerData + " VALUES(?,?,?,?,?)");
                // Side table values are id, xmin, ymin, xmax, ymax, in the same order as the query
                // columns.
                prep.setObject(1, row[0]);
                prep.setFloat(2, rs.getFloat(1));
                prep.setFloat(3, rs.getFloat(2));
                prep.setFloat(4, rs.getFloat(3));
                prep.setFloat(5, rs.getFloat(4));
                prep.execute();
                prep.close();
                Rectangle r = new Rectangle(rs.getFloat(1), rs.getFloat(2), rs.getFloat(3),
                        rs.getFloat(4));
                stmt.close();
                // A non-numeric id throws NumberFormatException after the side table row has
                // already been written.
                int i = Integer.parseInt(row[0].toString());
                AuxIdx.updateIDX(INSERT, this.treepos, i, r);
            } catch (SQLException ex) {
                System.err.println("SQLException: " + ex.getMessage());
                throw ex;
            }
        }
        // After the remap, this branch runs only when both the old and new geometries are
        // non-null.
        if (type == UPDATE) {
            String geomFromTrigger = byteArrayToString((byte[]) row[this.pos]);
            try {
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                        "SELECT ST_xmin('" + geomFromTrigger + "') as minx,"
                                + "ST_ymin('" + geomFromTrigger + "') as miny,"
                                + "ST_xmax('" + geomFromTrigger + "') as maxx,"
                                + "ST_ymax('" + geomFromTrigger + "') as maxy");
                rs.next();
                PreparedStatement prep = conn.prepareStatement("UPDATE SpatialDataMBRTable_"
                        + this.tbname + "_" + this.triggerData
                        + " SET XMIN=?"
                        + ",YMIN =?"
                        + ",XMAX = ?"
                        + ",YMAX =?"
                        + " WHERE SGID=?");
                prep.setFloat(1, rs.getFloat(1));
                prep.setFloat(2, rs.getFloat(2));
                prep.setFloat(3, rs.getFloat(3));
                prep.setFloat(4, rs.getFloat(4));
                // The side row is matched by the new row's id. If the id itself changed, the WHERE
                // clause finds no row.
                prep.setObject(5, row[0]);
                prep.execute();
                prep.close();
                Rectangle r = new Rectangle(rs.getFloat(1), rs.getFloat(2), rs.getFloat(3),
                        rs.getFloat(4));
                stmt.close();
                int i = Integer.parseInt(row[0].toString());
                // The tree swaps the old row's entry for the new one: out with the old box, in with r.
                PreparedStatement oldBox = conn.prepareStatement("SELECT ST_xmin(?1), ST_ymin(?1), ST_xmax(?1), ST_ymax(?1)");
                // ?1 binds the old geometry's hex once for all four functions.
                oldBox.setString(1, byteArrayToString((byte[]) old[this.pos]));
                ResultSet ro = oldBox.executeQuery();
                ro.next();
                AuxIdx.updateIDX(DELETE, this.treepos, Integer.parseInt(old[0].toString()),
                        new Rectangle(ro.getFloat(1), ro.getFloat(2), ro.getFloat(3), ro.getFloat(4)));
                oldBox.close();
                AuxIdx.updateIDX(INSERT, this.treepos, i, r);
            } catch (SQLException ex) {
                System.err.println("SQLException: " + ex.getMessage());
                throw ex;
            }
        }
        // A delete reads only the old values; a row whose geometry was null has no entry to
        // remove.
        if (type == DELETE && old[this.pos] != null) {
            String geomFromTrigger = byteArrayToString((byte[]) old[this.pos]);
            try {
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT ST_xmin('" + geomFromTrigger + "') as minx,"
                        + "ST_ymin('" + geomFromTrigger + "') as miny,"
                        + "ST_xmax('" + geomFromTrigger + "') as maxx,"
                        + "ST_ymax('" + geomFromTrigger + "') as maxy");
                rs.next();
                PreparedStatement prep = conn.prepareStatement("DELETE FROM SpatialDataMBRTable_" + this.tbname + "_"
                        + this.triggerData + " WHERE SGID=?");
                prep.setObject(1, old[0]);
                prep.execute();
                prep.close();
                Rectangle r = new Rectangle(rs.getFloat(1), rs.getFloat(2), rs.getFloat(3), rs.getFloat(4));
                stmt.close();
                int i = Integer.parseInt(old[0].toString());
                AuxIdx.updateIDX(DELETE, this.treepos, i, r);
            } catch (SQLException ex) {
                System.err.println("SQLException: " + ex.getMessage());
                throw ex;
            }
        }
        System.out.println("Tabla en fire:" + this.tbname + " Campo:" + this.triggerData);
    }

    @Override
    public void close() {
        // Removing by value from the values view drops whatever key maps to this instance.
        TriggerIdx.TRIGGERS.values().remove(this);
    }

    @Override
    public void remove() {
        // H2 calls this when the trigger is dropped, and it unregisters the instance just as close
        // does.
        TriggerIdx.TRIGGERS.values().remove(this);
    }

    public static void setTriggerData(Connection conn, String trigger, String data) throws SQLException {
        // init must already have run for this trigger on this database; otherwise t is null and
        // the next line throws.
        TriggerIdx t = TriggerIdx.TRIGGERS.get(getPrefix(conn) + trigger);
        t.triggerData = data;
        // Only now is the column known, so init finds its position again.
        t.init(conn, t.schema, trigger, t.tbname, false, t.trtype);
        // The tree this trigger changes is the slot that AuxIdx recorded in ACT_IDX for the column.
        PreparedStatement prep = conn.prepareStatement("SELECT POSITION FROM ACT_IDX WHERE TABLENAME=? AND FIELD=?");
        prep.setString(1, t.tbname);
        prep.setString(2, data);
        ResultSet rs = prep.executeQuery();
        // Assumes ACT_IDX holds a row for this table and column; with none, getInt throws.
        rs.next();
        t.treepos = rs.getInt(1);
        prep.close();
    }

    private static String getPrefix(Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        // Yields path, underscore, name, underscore; when database_path() is null, ifnull makes it
        // just the name and an underscore, such as "TEST_".
        ResultSet rs = stat.executeQuery("call ifnull(database_path() || '_', '') || database() || '_'");
        rs.next();
        String prefix = rs.getString(1);
        stat.close();
        return prefix;
    }
}
