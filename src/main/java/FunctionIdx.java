import es.valtavia.jaspa.SQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.SimpleResultSet;

/**
 * Entry points registered as H2 aliases in the JASPA schema; each delegates to AuxIdx.
 */
public class FunctionIdx {

	// --------------------------------- CREAR INDICE --------------------------
	public static boolean st_createSpIndex(Connection conn, String tableName,
			String field) throws Exception {
		// CREAR INDICE PARA UNA TABLA Y UNA COLUMNA
		// Returns false when the pair is not a registered geometry column or a name is not a plain
		// identifier.
		return AuxIdx.createSpatialIndex(conn, tableName, field);
	}

	// --------------SELECT * FROM T_NAME WHERE
	// ST_CONTAINS_SPIDX(T_GEOM, Xmin, Ymin, Xmax, Ymax) = TRUE -------------
	public static SimpleResultSet st_contains_IDX(Connection conn,
			String tableName, String field, float Xmin, float Ymin, float Xmax,
			float Ymax) throws Exception {
		// Throws when the pair has no in-memory index, including after a JVM restart, since trees
		// are rebuilt only through initialization or index creation.
		return AuxIdx.getContainFunction(conn, tableName, field, Xmin, Ymin, Xmax, Ymax);
	}

	// --------------SELECT * FROM T_NAME WHERE
	// ST_INTERSECTS_SPIDX(T_GEOM, Xmin, Ymin, Xmax, Ymax) =TRUE
	// --------------
	public static SimpleResultSet st_intersects_IDX(Connection conn,
			String tableName, String field, float Xmin, float Ymin, float Xmax,
			float Ymax) throws Exception {
		return AuxIdx.getIntersectFunction(conn, tableName, field, Xmin, Ymin, Xmax, Ymax);
	}

	// ------------------------SELECT * FROM T_GEOM WHERE
	// ST_INTERSECTS(T_GEOM, ST_GEOMFROMTEXT(g)) = TRUE ...------------GEOM L/P
	// & G----------------------
	public static boolean _st_intersects(Connection conn, byte[] geom1,
			String tableName1, String field1, byte[] geom2, String tableName2,
			String field2) throws Exception {

		// Bounding boxes are turned into floats the same way as at load time, so the exact-match
		// lookups can find the stored entries.
		Rectangle r = new Rectangle(SQL.ST_XMin(geom1).floatValue(), SQL
				.ST_YMin(geom1).floatValue(), SQL.ST_XMax(geom1).floatValue(),
				SQL.ST_YMax(geom1).floatValue());

		Rectangle r2 = new Rectangle(SQL.ST_XMin(geom2).floatValue(), SQL
				.ST_YMin(geom2).floatValue(), SQL.ST_XMax(geom2).floatValue(),
				SQL.ST_YMax(geom2).floatValue());

		// The result compares only stored bounding boxes, and both geometries must already be in
		// their indexes.
		return AuxIdx.getIntersectMBRFunction(conn, tableName1, field1, r,
				tableName2, field2, r2);
	}

	// -----------------------------INIT fun------------------------------------
	public static void st_init_IDX(Connection conn) throws Exception {
		// Builds the indexes before registering the aliases, so the functions are usable once this
		// call returns.
		AuxIdx.initIDX(conn);

		// ---------------------------------------------------------------------------------
		// CREAMOS LOS ALIAS DE LAS FUNCIONES.
		// CREAMOS EL ALIAS DE LA CREACION DE INDICE
		try {
			// IF NOT EXISTS lets this run again without error, and each alias has its own try so
			// one failure does not block the others.
			Statement stmt = conn.createStatement();
			stmt
					.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_CREATE_SPIDX FOR \""
							+ FunctionIdx.class.getName()
							+ ".st_createSpIndex\" ");
			stmt.close();
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		// CREAMOS EL ALIAS DE ST_CONTAINS_SPIDX
		try {
			Statement stmt = conn.createStatement();
			stmt
					.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_CONTAINS_SPIDX FOR \""
							+ FunctionIdx.class.getName()
							+ ".st_contains_IDX\" ");
			stmt.close();
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}
		try {
			Statement stmt = conn.createStatement();
			stmt
					.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_INTERSECTS_SPIDX FOR \""
							+ FunctionIdx.class.getName()
							+ ".st_intersects_IDX\" ");
			stmt.close();
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}

		try {
			Statement stmt = conn.createStatement();
			stmt
					.execute("CREATE ALIAS IF NOT EXISTS JASPA._ST_INTERSECTS FOR \""
							+ FunctionIdx.class.getName()
							+ "._st_intersects\" ");
			stmt.close();
		} catch (SQLException ex) {
			System.err.println("SQLException: " + ex.getMessage());
		}

		System.out.println();
		System.out
				.println("Los alias ST_CREATE_SPIDX,ST_CONTAINS_SPIDX,STST_INTERSECTS_SPIDX y _ST_INTERSECTS se han creado satisfactoriamente y pueden ser invocados desde la consola de H2");
		System.out.println();
	}

}
