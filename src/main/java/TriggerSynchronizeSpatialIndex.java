/*
 * Keeps a table named SpatialDataMBRTable_ plus table and column in step with an H2 table's
 * geometry column, storing each row's bounds keyed by the row's first column. H2 calls init when
 * the trigger is created and fire for each changed row. init registers the instance in a shared
 * map under a database prefix plus the trigger name, so setTriggerData can find it later, name the
 * geometry column and rerun init. fire turns the column's bytes into hex and inserts, updates or
 * deletes the bounds row.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.h2.api.Trigger;

public class TriggerSynchronizeSpatialIndex implements Trigger {
 
    /**
     * Shared by every instance and connection; keys join getPrefix's value with the trigger name,
     * so equal trigger names in different databases stay apart.
     */
    private static final Map<String, TriggerSynchronizeSpatialIndex> TRIGGERS = Collections.synchronizedMap(new HashMap<String, TriggerSynchronizeSpatialIndex>());
 
    private String schema;
    private String tbname;
    private int trtype;
    private String triggerData;
    private int pos; //Posición de la columna con el dato espacial en la tabla principal
 
    /**
     * Each byte gives two uppercase hex digits, high nibble first; the & 0xf drops sign extension,
     * so byte -1 gives "FF" and 10 gives "0A", and an empty array gives "".
     */
    public static String byteArrayToString(byte[] b) {
        char[] c = new char[b.length * 2];
		for ( int i = 0; i < b.length; i++ ) {
			c[i * 2] = "0123456789ABCDEF".charAt( (b[i] >> 4) & 0xf );
			c[i * 2 + 1] = "0123456789ABCDEF".charAt( b[i] & 0xf );
		}
		return new String(c);
    }

    public static void main(String... args) throws Exception {

    }

    public void init(Connection conn, String schemaName,
            String triggerName, String tableName, boolean before, int type) throws SQLException {
         TRIGGERS.put(getPrefix(conn) + triggerName, this);
         schema=schemaName;
         tbname=tableName;
         trtype=type;

		DatabaseMetaData meta = conn.getMetaData( );
		ResultSet res = meta.getColumns(null, schemaName, tableName, null);
		pos=0;
		String column="";
		// pos counts the columns read before the one whose name equals triggerData. That is set
		// only by setTriggerData, which runs init again; until then the last column is taken.
		while (res.next()) {
			column = res.getString("COLUMN_NAME");
			if (column.equals(triggerData)) {
				break;
			} else {
				pos++;
			}
		}
		res.close();
		// Without a match pos equals the column count, so five columns leave 5 and the decrement
		// gives 4, the last index.
		if (!column.equals(triggerData)) {
			pos--;
		}
 
		System.out.println( "Trigerdata inicio:" + triggerData + " COL:" + column + " Pos:"+ pos );
        System.out.println("Tabla en init:"+tbname+" Campo:"+column);

    }

    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
		PreparedStatement prep;
		String wkb;

		System.out.println( "Tipo de operacion:" + trtype );
		System.out.println( "Trigerdata disparo:" + triggerData );
		// A null geometry has no bounds row, so an UPDATE from null adds one and an UPDATE to null
		// takes it out.
		int type = trtype != Trigger.UPDATE ? trtype
				: oldRow[pos] == null ? Trigger.INSERT : newRow[pos] == null ? Trigger.DELETE : trtype;
		// An INSERT whose geometry is null writes no bounds row.
		if (type == Trigger.INSERT && newRow[pos] != null) {
			wkb  = byteArrayToString((byte[]) newRow[pos]);
			try {
				// The same hex string feeds all four bound functions, and the first value is the
				// row's first column, matched later as SGID.
				prep = conn.prepareStatement("INSERT INTO SpatialDataMBRTable_"+tbname+"_"+triggerData+" VALUES"+
				"(?,"+
				"ST_xmin(?),"+
				"ST_ymin(?),"+
				"ST_xmax(?),"+
				"ST_ymax(?))");
				prep.setObject(1, newRow[0]);
				prep.setString(2, wkb);
				prep.setString(3, wkb);
				prep.setString(4, wkb);
				prep.setString(5, wkb);
				prep.execute();
				prep.close();
			} catch(SQLException e) {
				System.err.println("SQLException: " + e.getMessage());
				// Rethrowing makes the statement that fired the trigger fail too.
				throw e;
			}
		}
		if (type == Trigger.UPDATE) {
			// Both old and new geometry are non-null here, since the null cases became INSERT or
			// DELETE.
			wkb = byteArrayToString((byte[]) newRow[pos]);
			try {
				prep = conn.prepareStatement("UPDATE SpatialDataMBRTable_"+tbname+"_"+triggerData+" SET "+
				"XMIN = ST_xmin(?), "+
				"YMIN = ST_ymin(?), "+
				"XMAX = ST_xmax(?), "+
				"YMAX = ST_ymax(?) "+
				"WHERE SGID=?");
				prep.setString(1, wkb);
				prep.setString(2, wkb);
				prep.setString(3, wkb);
				prep.setString(4, wkb);
				prep.setObject(5, newRow[0]);
				prep.execute();
				prep.close();
			} catch(SQLException e) {
				System.err.println("SQLException: " + e.getMessage());
				throw e;
			}
		}
		if (type == Trigger.DELETE) {
			try {
				prep = conn.prepareStatement("DELETE FROM SpatialDataMBRTable_"+tbname+"_"+triggerData+" "+
				"WHERE SGID=?");
				// The key comes from oldRow because a plain DELETE has no new row.
				prep.setObject(1, oldRow[0]);
				prep.execute();
				prep.close();
			} catch(SQLException e) {
				System.err.println("SQLException: " + e.getMessage());
				throw e;
			}
		}
        System.out.println("Tabla en fire:"+tbname+" Campo:"+triggerData);
    }

    public void close( ) {
        // The key is not kept, so the entry is found by value.
        TRIGGERS.values().remove(this);
    }

    public void remove( ) {
        TRIGGERS.values().remove(this);
    }

    public static void setTriggerData(Connection conn, String triggerName, String data) throws SQLException {
        // The trigger must already have been created in this same database, or no instance is
        // found.
        TriggerSynchronizeSpatialIndex t = TRIGGERS.get(getPrefix(conn) + triggerName);
        t.triggerData = data;
        // Only now is the column known, so init finds its position again.
        t.init(conn, t.schema, triggerName, t.tbname, false, t.trtype);
    }

    private static String getPrefix(Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        // A database with no path gives only its name plus "_", since ifnull turns the null path
        // into an empty string.
        ResultSet rs = stat.executeQuery("call ifnull(database_path() || '_', '') || database() || '_'");
        rs.next();
        String prefix = rs.getString(1);
        stat.close();
        return prefix;
    }
}
