/*
 * Exposes static methods that H2 can call as SQL functions, most of them delegating to
 * CreateSpatialIndexH2 to build, drop and query a spatial index. main registers two of them as
 * aliases in the JASPA schema, then prints the GID column of SOILS. st_loadSpIndex keeps the
 * loaded RTree in static state, and st_useSpIndex hands that tree to CreateSpatialIndexH2 before
 * its intersection search, so loading must happen first.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class Function {
	public static RTree arbolR;
	public static RTree spatialTree; // tree to query
	public static int nlevel;
	/**
	 * Id and level of the root node, set by st_loadSpIndex.
	 */
	public static int nRoot;

	public static void main(String... args) throws Exception {

		Class.forName("org.h2.Driver");

		// SCHEMA_SEARCH_PATH lets unqualified names such as SOILS resolve in PUBLIC first, then
		// JASPA.
		Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost/~/myfirstjaspadb;SCHEMA_SEARCH_PATH=PUBLIC,JASPA","sa", "<db-password>");

		/******************************************************** Aliases
		 * ******************************************************
		 **/

		Statement s0 = conn.createStatement();
		// The alias binds the SQL name to the static method by its fully qualified class name; IF
		// NOT EXISTS keeps a rerun of main from failing.
		s0.execute("CREATE ALIAS iF NOT EXISTS JASPA.ST_LOADSPINDEX FOR \"" + Function.class.getName()
				+ ".st_loadSpIndex\" ");
		s0.close();

		Statement s1 = conn.createStatement();
		s1.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_USESPINDEX FOR \"" + Function.class.getName()
				+ ".st_useSpIndex\" ");
		s1.close();

		PreparedStatement st = conn.prepareStatement("SELECT GID FROM SOILS ");
		ResultSet result1 = st.executeQuery();

		while (result1.next()) {
			System.out.println(result1.getInt(1));
		}
		st.close();

		conn.close();

	}

	public static boolean st_createSpIndex(Connection conn, String table, String column) throws Exception {

		return CreateSpatialIndexH2.createSpatialIndex(conn, table, column);

	}

	public static boolean st_dropSpIndex(Connection conn, String table, String column) throws Exception {

		return CreateSpatialIndexH2.dropSpatialIndex(conn, table, column);

	}

	public static boolean st_cleanSpIndex(Connection conn, String table, String column) throws Exception {

		// Until st_loadSpIndex runs again, st_useSpIndex passes null as the tree.
		spatialTree = null;

		return true;
	}

	public static boolean st_loadSpIndex(Connection conn, String table, String column) throws Exception {

		spatialTree = CreateSpatialIndexH2.loadSpatialDataMBRFromDatabaseToMemory(conn, table, column);

		// Reset so a reload does not keep the previous tree's root. Strict greater-than keeps the
		// first node at the top level: levels 0,1,1 at ids 0..2 give nlevel 1 and nRoot 1.
		nRoot = 0;
		nlevel = 0;

		// the node with the highest level is taken as the root
		for (int i = 0; i <= spatialTree.getHighestUsedNodeId(); i++) {
			Node n = spatialTree.getNode(i);

			if (n.level > nlevel) {
				nlevel = n.level;
				nRoot = i;
			}
		}

		return true;
	}

	public static ResultSet st_containSpIndex(Connection conn, String table, String column, float x0, float y0, float x1,
			float y1) throws Exception {

		return CreateSpatialIndexH2.getContainFunction(conn, table, column, x0, y0, x1, y1);
	}

	public static ResultSet st_intersectSpIndex(Connection conn, String table, String column, float x0, float y0,
			float x1, float y1) throws Exception {

		return CreateSpatialIndexH2.getIntersectFunction(conn, table, column, x0, y0, x1, y1);
	}

	public static ResultSet st_useSpIndex(Connection conn, String table, String column, float x0, float y0, float x1,
			float y1) throws Exception {

		// The search runs on the tree that st_loadSpIndex loaded.
		CreateSpatialIndexH2.arbolR = spatialTree;

		return CreateSpatialIndexH2.getIntersectFunction(conn, table, column, x0, y0, x1, y1);
	}

}
