import gnu.trove.TIntStack;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.h2.api.Trigger;
import org.h2.tools.SimpleResultSet;

/**
 * Holds one in-memory R-tree per indexed table and column; arbolR[k] and arbol[k] describe the
 * same index, and k is also the POSITION stored in ACT_IDX. Both arrays have 1000 slots and
 * numarbol only grows, so the 1001st index built in one JVM overflows.
 */
public class AuxIdx {
	/**
	 * Not set: each search finds its tree's root in a local of the same name, so concurrent
	 * searches keep apart.
	 */
	public static int nRoot;

	public static RTree[] arbolR = new RTree[1000];
	public static String[] arbol = new String[1000];
	/**
	 * Next free slot in arbolR and arbol; it is never reused, so rebuilding an index for the same
	 * pair takes a new slot, and the older slot loses its name so that lookups find the new one.
	 */
	private static int numarbol = 0;

	// ------------------------------------------------------ ACCIONES ---------------------------------------------------

	// COMPROBAR QUE UN NOMBRE ES UN IDENTIFICADOR SQL SIMPLE
	private static boolean isIdentifier(String name) {
		// Only names that pass this check are pasted into SQL text, because table and column names
		// cannot be bound as parameters.
		if (name == null || name.length() == 0
				|| !Character.isJavaIdentifierStart(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i)))
				return false;
		}
		return true;
	}

	// OBTENER EL INDICE DE UN OBJETO EXISTENTE
	private static int findEntry_idx(Rectangle r, Node n) {
		// Matches on exact float equality of all four bounds, so the rectangle must come from the
		// same float conversion used when the entry was added. Returns -1 when no entry matches.
		for (int i = 0; i < n.entryCount; i++) {
			if (n.entriesMinX[i] == r.minX && n.entriesMinY[i] == r.minY
					&& n.entriesMaxX[i] == r.maxX && n.entriesMaxY[i] == r.maxY)
				return i;
		}
		return -1;
	}

	// OBTENER EL NODO A PARTIR DEL QUE EMPIEZA LA BUSQUEDA
	public static int findLeaf_idx(Rectangle r, int pos) {
		TIntStack parents = new TIntStack();
		TIntStack parentsEntry = new TIntStack();
		Rectangle r2 = new Rectangle();

		// NODO RAIZ
		int nRoot = 0;
		int nlevel = 0;

		// Walks every node id up to the highest used one to find the root, so each lookup costs
		// time proportional to the whole tree.
		for (int m = 0; m <= arbolR[pos].getHighestUsedNodeId(); m++) {
			Node newNode = arbolR[pos].getNode(m);

			if (newNode.level > nlevel) {
				nlevel = newNode.level;
				nRoot = m;
			}
		}

		parents.reset();
		parents.push(nRoot);
		parentsEntry.reset();
		// parentsEntry runs in step with parents and holds the last child index tried in each
		// node; -1 means start from entry 0.
		parentsEntry.push(-1);

		Node n = null;

		int foundIndex = -1;

		while (foundIndex == -1 && parents.size() > 0) {
			n = arbolR[pos].getNode(parents.peek());

			int startIndex = parentsEntry.peek() + 1;

			if (!n.isLeaf()) {
				boolean contains = false;
				for (int i = startIndex; i < n.entryCount; i++) {
					if (Rectangle.contains(n.entriesMinX[i], n.entriesMinY[i],
							n.entriesMaxX[i], n.entriesMaxY[i], r.minX, r.minY,
							r.maxX, r.maxY)) {
						parents.push(n.ids[i]);
						// Records child i as tried in the current node before descending, so
						// backtracking resumes at i + 1.
						parentsEntry.pop();
						parentsEntry.push(i);
						parentsEntry.push(-1);
						contains = true;
						break;
					}
				}
				if (contains)
					continue;
			} else {
				for (int h = 0; h < n.entryCount; h++) {
					r2.set(n.entriesMinX[h], n.entriesMinY[h],
							n.entriesMaxX[h], n.entriesMaxY[h]);
					// Keeps scanning after a match; any later equal entry in the same leaf gives
					// the same nodeId.
					if (r.equals(r2)) {
						foundIndex = n.nodeId;
					}
				}
			}

			// Reached when a leaf is finished or an inner node has no children left, so that level
			// is popped and the parent continues.
			parents.pop();
			parentsEntry.pop();
		}

		return foundIndex;
	}

	// -------------------------------------------------- FUNCIONES --------------------------------------------------------------

	public static boolean createSpatialIndex(Connection conexion,
			String tableDb, String columnTb) throws Exception {
		// -------- VARIABLES -------------
		// verificamos si la tabla existe y la columna es geometrica
		PreparedStatement stmt = conexion
				.prepareStatement("SELECT count(*) as cont from JASPA.GEOMETRY_COLUMNS WHERE (F_TABLE_NAME=? or F_TABLE_NAME=?) and (F_GEOMETRY_COLUMN=? or F_GEOMETRY_COLUMN=?)");
		// Both upper- and lower-case forms are matched because the catalog may store names in
		// either case.
		stmt.setString(1, tableDb.toUpperCase());
		stmt.setString(2, tableDb.toLowerCase());
		stmt.setString(3, columnTb.toUpperCase());
		stmt.setString(4, columnTb.toLowerCase());

		// Ejecutamos el SQL
		ResultSet rs = stmt.executeQuery();

		// count(*) always returns one row, so next() is not checked.
		rs.next();
		int num = rs.getInt("cont");
		stmt.close();

		// si num es mayor que cero significa que la tabla existe y la columna
		// es geometrica
		if (num > 0 && isIdentifier(tableDb) && isIdentifier(columnTb)) {
			// The database keeps unquoted names in upper case, and the metadata, ACT_IDX and
			// trigger lookups below match names exactly.
			tableDb = tableDb.toUpperCase();
			columnTb = columnTb.toUpperCase();
			// CREACION DE LA TABLA INDICE - SpatialDataMbrTable
			try {
				// eliminamos la tabla indice si existe
				Statement stmt3 = conexion.createStatement();
				// Dropping first makes a rebuild start from an empty MBR table, so the inserts
				// below do not hit duplicate SGID keys.
				stmt3.execute("DROP TABLE IF EXISTS SpatialDataMBRTable_"
						+ tableDb + "_" + columnTb);
				stmt3.close();

				// Creamos la tabla indice
				Statement stmt13 = conexion.createStatement();
				stmt13
						.execute("CREATE TABLE SpatialDataMBRTable_"
								+ tableDb
								+ "_"
								+ columnTb
								+ "(SGID INT PRIMARY KEY,XMIN REAL, YMIN REAL, XMAX REAL, YMAX REAL)");
				stmt13.close();
				System.out.println();
				System.out
						.println("La estructura de la tabla indice se ha creado correctamente y se llama: SpatialDataMBRTable_"
								+ tableDb + "_" + columnTb);
				System.out.println();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}
			// ------------------------------------------------------------------------------
			// ROTINA PARA GUARDAR LA INFORMACIÓN EN EL ÁRBOL
			// (el RTREE se carga en memoria al insertar los datos)
			insertMBRFromSpatialDataTableIntoSpatialDataMBRTable(conexion,
					tableDb, columnTb);
			// ------------------------------------------------------------------------------
			System.out.println();
			System.out
					.println("La tabla indice se ha rellenado convenientemente con los MBR de los datos geometricos y se han cargado en memoria");
			System.out.println();

			// CREACIÓN DE TRIGGERS

			// CREAMOS EL ALIAS PARA EL TRIGGER EN LA BASE DE DATOS
			try {
				Statement stmt4 = conexion.createStatement();
				stmt4
						.execute("DROP ALIAS IF EXISTS TRIGGER_SET_"
								+ tableDb
								+ "_"
								+ columnTb
								+ ";CREATE ALIAS TRIGGER_SET_"
								+ tableDb
								+ "_"
								+ columnTb
								+ " FOR \""
								+ TriggerIdx.class.getName() + ".setTriggerData\"");
				stmt4.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}

			// CREACIÓN DEL TRIGGER DE INSERCCIÓN PARA LA TABLA DE DATOS
			try {
				Statement stmt5 = conexion.createStatement();
				stmt5
						.execute("DROP TRIGGER IF EXISTS "
								+ tableDb
								+ "_"
								+ columnTb
								+ "_INS; CREATE TRIGGER "
								+ tableDb
								+ "_"
								+ columnTb
								+ "_INS AFTER INSERT ON "
								+ tableDb
								+ " FOR EACH ROW CALL \"TriggerIdx\" ");
				stmt5.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}
			// CREACIÓN DEL TRIGGER DE BORRADO PARA LA TABLA DE DATOS
			try {
				Statement stmt6 = conexion.createStatement();
				stmt6
						.execute("DROP TRIGGER IF EXISTS "
								+ tableDb
								+ "_"
								+ columnTb
								+ "_DEL; CREATE TRIGGER "
								+ tableDb
								+ "_"
								+ columnTb
								+ "_DEL AFTER DELETE ON "
								+ tableDb
								+ " FOR EACH ROW CALL \"TriggerIdx\" ");
				stmt6.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}

			// CREACIÓN DEL TRIGGER DE ACTUALIZACIÓN PARA LA TABLA DE DATOS
			try {
				Statement stmt7 = conexion.createStatement();
				stmt7
						.execute("DROP TRIGGER IF EXISTS "
								+ tableDb
								+ "_"
								+ columnTb
								+ "_UPD; CREATE TRIGGER "
								+ tableDb
								+ "_"
								+ columnTb
								+ "_UPD AFTER UPDATE ON "
								+ tableDb
								+ " FOR EACH ROW CALL \"TriggerIdx\" ");
				stmt7.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}

			// Calls the alias created above once per trigger, passing the trigger name and the
			// indexed column.
			try {
				Statement stmt8 = conexion.createStatement();
				stmt8.execute("CALL TRIGGER_SET_" + tableDb + "_" + columnTb
						+ "('" + tableDb + "_" + columnTb + "_INS','"
						+ columnTb + "')");
				stmt8.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}

			try {
				Statement stmt9 = conexion.createStatement();
				stmt9.execute("CALL TRIGGER_SET_" + tableDb + "_" + columnTb
						+ "('" + tableDb + "_" + columnTb + "_DEL','"
						+ columnTb + "')");
				stmt9.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}

			try {
				Statement stmt10 = conexion.createStatement();
				stmt10.execute("CALL TRIGGER_SET_" + tableDb + "_" + columnTb
						+ "('" + tableDb + "_" + columnTb + "_UPD','"
						+ columnTb + "')");
				stmt10.close();
			} catch (SQLException ex) {
				System.err.println("SQLException: " + ex.getMessage());
			}

			System.out.println();
			System.out
					.println("Los triggers asociados a la tabla de datos y a la tabla indice se han creado y activado correctamente");
			System.out.println();

			return true;
		}
		// en caso de haber errores informamos por pantalla
		else {
			System.out
					.println("Error: La tabla a indexar no existe o la columna a indexar no existe o no es de tipo geometrico");
			return false;
		}

	}

	/**
	 * Builds a new R-tree from the current rows, fills SpatialDataMBRTable_<table>_<column> with
	 * one row per geometry, and records the tree's slot in ACT_IDX and arbol.
	 */
	public static void insertMBRFromSpatialDataTableIntoSpatialDataMBRTable(
			Connection conexion, String tableDb, String columnTb)
			throws Exception {
		// -------------------------------------------------------
		// OBTENCIÓN DE LOS METADATOS DE LA TABLA
		// OBTENEMOS LOS METADATOS DE LA COLUMNA QUE TIENE EL TIPO Y SU NOMBRE

		if (!isIdentifier(tableDb) || !isIdentifier(columnTb)) {
			throw new SQLException("Nombre de tabla o columna no valido: "
					+ tableDb + ", " + columnTb);
		}

		// Counts columns until columnTb is found; only the first column name is kept, and it is
		// used as the row id.
		int pos = 0;
		String column = "";
		String iDColName = "";

		DatabaseMetaData md = conexion.getMetaData();
		ResultSet rs2 = md.getColumns(null, null, tableDb, null);

		// Obtenemos de todas las columnas de la tabla
		while ((rs2.next())) {

			// The first column in metadata order is taken as the geometry id and read as an int
			// below.
			if (pos == 0) {
				// Obtenemos el ID de la primera columna
				iDColName = rs2.getString("COLUMN_NAME");
			}

			column = rs2.getString("COLUMN_NAME");

			// comprobamos si es la columna que buscamos
			if (column.equals(columnTb)) {
				break;
			}
			pos++;
		}
		rs2.close();

		// --------------------------------------------------------------------------

		if (!isIdentifier(iDColName)) {
			// Also fails when the table has no columns in metadata, since iDColName is then an
			// empty string.
			throw new SQLException("Nombre de columna no valido: " + iDColName);
		}

		Statement stmt = conexion.createStatement();

		// Ejecutamos: seleccionamos los campos geometricos
		ResultSet conjuntoResultados = stmt.executeQuery("select " + iDColName
				+ " ," + "ST_xmin(" + columnTb + ")," + "ST_ymin(" + columnTb
				+ ")," + "ST_xmax(" + columnTb + ")," + "ST_ymax(" + columnTb
				+ ")" + "  from " + tableDb);

		// -------------------------------------------------------------
		// INIT SPATIAL INDEX
		arbolR[numarbol] = new RTree();

		// Propiedades
		Properties props = new Properties();
		// Each node holds 3 to 6 entries, so 10 000 geometries give a tree about 6 levels deep.
		props.setProperty("maxNodeEntries", "6");
		props.setProperty("minNodeEntries", "3");

		arbolR[numarbol].init(props);

		// --------------------------------------------------------------

		Statement ps = conexion.createStatement();

		// rellenamos los datos - mientras haya datos...
		while (conjuntoResultados.next()) {
			// A row with a null geometry has no bounds and stays out of the index.
			if (conjuntoResultados.getObject(2) == null)
				continue;
			// obtenemos el id, xmin,ymin,xmax,ymax
			int id = Integer.valueOf(conjuntoResultados.getObject(1)
					.toString());

			// Bounds are stored as float; doubles lose precision here, and the exact-match
			// searches depend on the same float values.
			float x0 = Float.valueOf(conjuntoResultados.getObject(2)
					.toString());
			float y0 = Float.valueOf(conjuntoResultados.getObject(3)
					.toString());
			float x1 = Float.valueOf(conjuntoResultados.getObject(4)
					.toString());
			float y1 = Float.valueOf(conjuntoResultados.getObject(5)
					.toString());

			// ----------------------AÑADIR AL ÁRBOL R-TREE--------------------

			arbolR[numarbol].add(new Rectangle(x0, y0, x1, y1), id);

			// The row goes both to the tree and to the MBR table so the two stay in step; the id
			// is used as SGID, the primary key, so duplicate ids fail here.
			ps.execute("INSERT INTO SpatialDataMBRTable_" + tableDb + "_"
					+ columnTb + " VALUES(" + Integer.toString(id) + ","
					+ Float.toString(x0) + "," + Float.toString(y0) + ","
					+ Float.toString(x1) + "," + Float.toString(y1) + ")");

		}

		System.out.println("Insertados datos para " + tableDb + "','"
				+ columnTb + ".");

		// Runs only after every row is loaded; ACT_IDX has (TABLENAME, FIELD) as primary key, so
		// indexing the same pair twice in one session fails here.
		ps.execute("INSERT INTO ACT_IDX VALUES ('" + tableDb + "','" + columnTb
				+ "'," + numarbol + ")");
		// INSERTAMOS --> TABLENAME - FIELDNAME - POSITION MANEJANDO ARRAY
		// STRING.
		for (int k = 0; k < numarbol; k++)
			if (tableDb.concat(columnTb).equals(arbol[k]))
				arbol[k] = "";
		arbol[numarbol] = tableDb.concat(columnTb);
		// Advanced last, so a failure during loading leaves the slot to be overwritten on the next
		// attempt.
		numarbol++;
		System.out.println("Árbol para '" + tableDb + " , " + columnTb
				+ "' creado e insertado");
		stmt.close();
		ps.close();
	}

	// ----------------------------SELECT * FROM T_NAME WHERE
	// ST_CONTAINS_SPIDX(T_GEOM, Xmin, Ymin, Xmax, Ymax) = TRUE ... para
	// estados geométricos con polígonos---------------------------------------
	public static SimpleResultSet getContainFunction(Connection conn,
			String tableName, String field, float Xmin, float Ymin, float Xmax,
			float Ymax) throws Exception {

		// obtenemos el id de la tabla que pertenece segun el nombre
		int pos = 0;
		// Finds the slot by the concatenated name, so "ab"+"c" and "a"+"bc" share a key. If the
		// pair is unindexed the loop runs into a null slot or past the end and throws.
		while (!arbol[pos].equals(tableName.concat(field))) {
			pos++;
		}

		SimpleResultSet rs4 = new SimpleResultSet();
		rs4.addColumn("ID", Types.INTEGER, 10, 0);

		// ------ VARIABLES ---------

		int startIndex = 1;// El inicial de búsqueda
		// Fixed capacity; because index 0 is skipped, at most 999 999 ids fit before an index
		// error.
		int[] IDsIn = new int[1000000];// El array con max 1.000.000 posiciones
		int IDsCont = 0; // Contador de IDs de geometrias

		TIntStack parents = new TIntStack();
		TIntStack parentsEntry = new TIntStack();

		// Nodo Raiz
		int nRoot = 0;
		int nlevel = 0;

		for (int m = 0; m <= arbolR[pos].getHighestUsedNodeId(); m++) {
			Node newNode = arbolR[pos].getNode(m);

			if (newNode.level > nlevel) {
				nlevel = newNode.level;
				nRoot = m;
			}
		}

		parents.reset();
		parents.push(nRoot);
		parentsEntry.reset();
		parentsEntry.push(-1);

		Node n = null;
		// -------------------------------------------------------------------------------------------------------
		// Iniciamos variables
		IDsCont = 0;
		arbolR[pos].getNode(nRoot);
		// -------------------------------------------------------------------------------------------------------
		// Buscamos
		while (parents.size() > 0) {
			n = arbolR[pos].getNode(parents.peek());
			startIndex = parentsEntry.peek() + 1;

			if (!n.isLeaf()) {
				boolean contains = false;

				// Inner nodes are entered on intersection, not containment, because a child box
				// can overlap the window while holding entries that lie fully inside it.
				for (int i = startIndex; i < n.entryCount; i++) {

					// Comprobamos si el nodo interno intersecta con la ventana
					if (Rectangle.intersects(Xmin, Ymin, Xmax, Ymax,
							n.entriesMinX[i], n.entriesMinY[i],
							n.entriesMaxX[i], n.entriesMaxY[i])) {
						parents.push(n.ids[i]);
						parentsEntry.pop();
						parentsEntry.push(i);
						parentsEntry.push(-1);
						contains = true;
						break; // Parte interna
					}
				}
				if (contains)
					continue;
			} else {
				// Parte hojas
				for (int h = 0; h < n.entryCount; h++) {

					// Miramos si esta completamente contenido par meterlo a la
					// lista.
					if (Xmin <= n.entriesMinX[h] && Ymin <= n.entriesMinY[h]
							&& Xmax >= n.entriesMaxX[h]
							&& Ymax >= n.entriesMaxY[h]) {
						// Incremented before storing, so ids occupy positions 1..IDsCont.
						IDsCont++;
						IDsIn[IDsCont] = n.ids[h];// Guardamos el id de la
													// geometria
					}

				}
			}

			parents.pop();
			parentsEntry.pop();
		}

		// -------------------------------------------------------------------------------------------------------
		// Guardamos en el Simple result set
		// Empieza en 1, para que la posicion 0 esté libre.
		if (IDsCont > 0) {
			for (int k = 1; k <= IDsCont; k++) {
				rs4.addRow(new Object[] { IDsIn[k] });
			}
		}

		// Devolvemos el array
		return rs4;

	}

	// ----------------------------SELECT * FROM T_NAME WHERE
	// ST_INTERSECTS_SPIDX(T_GEOM, Xmin, Ymin, Xmax, Ymax) = TRUE ...--------------------------------------------
	public static SimpleResultSet getIntersectFunction(Connection conexion,
			String tableName, String field, float Xmin, float Ymin, float Xmax,
			float Ymax) throws Exception {

		// obtenemos el id de la tabla que pertenece segun el nombre
		int pos = 0;

		// Same slot lookup as in getContainFunction, with the same failure when the pair is
		// unindexed.
		while (!arbol[pos].equals(tableName.concat(field))) {
			pos++;
		}

		SimpleResultSet rs4 = new SimpleResultSet();
		rs4.addColumn("ID", Types.INTEGER, 10, 0);

		// ------ VARIABLES ---------

		int startIndex = 1;// El inicial de búsqueda
		int[] IDsIn = new int[1000000];// El array con max 1.000.000 posiciones
		int IDsCont = 0; // Contador de IDs de geometrias

		TIntStack parents = new TIntStack();
		TIntStack parentsEntry = new TIntStack();

		// Nodo Raiz
		int nRoot = 0;
		int nlevel = 0;

		for (int m = 0; m <= arbolR[pos].getHighestUsedNodeId(); m++) {
			Node newNode = arbolR[pos].getNode(m);

			if (newNode.level > nlevel) {
				nlevel = newNode.level;
				nRoot = m;
			}
		}

		parents.reset();
		parents.push(nRoot);
		parentsEntry.reset();
		parentsEntry.push(-1);

		Node n = null;
		// -------------------------------------------------------------------------------------------------------
		// Iniciamos variables
		IDsCont = 0;
		arbolR[pos].getNode(nRoot);
		// -------------------------------------------------------------------------------------------------------
		// Buscamos
		while (parents.size() > 0) {
			n = arbolR[pos].getNode(parents.peek());
			startIndex = parentsEntry.peek() + 1;

			if (!n.isLeaf()) {
				boolean intersects = false;

				for (int i = startIndex; i < n.entryCount; i++) {

					// Comprobamos si el nodo interno intersecta con la ventana
					if (Rectangle.intersects(Xmin, Ymin, Xmax, Ymax,
							n.entriesMinX[i], n.entriesMinY[i],
							n.entriesMaxX[i], n.entriesMaxY[i])) {
						parents.push(n.ids[i]);
						parentsEntry.pop();
						parentsEntry.push(i);
						parentsEntry.push(-1);
						intersects = true;
						break; // Parte interna
					}
				}
				if (intersects)
					continue;
			} else {
				// Parte hojas
				for (int h = 0; h < n.entryCount; h++) {

					// Miramos si intersecta para meterlo a la lista.
					if (Rectangle.intersects(Xmin, Ymin, Xmax, Ymax,
							n.entriesMinX[h], n.entriesMinY[h],
							n.entriesMaxX[h], n.entriesMaxY[h])) {
						IDsCont++;
						IDsIn[IDsCont] = n.ids[h];// Guardamos el id de la
													// geometria
					}

				}
			}

			parents.pop();
			parentsEntry.pop();
		}

		// -------------------------------------------------------------------------------------------------------
		// Guardamos en el Simple result set
		// Empieza en 1, para que la posicion 0 esté libre.
		if (IDsCont > 0) {
			for (int k = 1; k <= IDsCont; k++) {
				rs4.addRow(new Object[] { IDsIn[k] });
			}
		}

		// Devolvemos el array
		return rs4;
	}

	// ------------------------SELECT * FROM T_GEOM WHERE
	// ST_INTERSECTS(T_GEOM, ST_GEOMFROMTEXT(g)) = TRUE ...------------GEOM L/P
	// & G------------------------- usa ST_INTERSECTS
	public static boolean getIntersectMBRFunction(Connection conexion,
			String tableName, String field, Rectangle val, String tableName2,
			String field2, Rectangle val2) throws Exception {
		// Obtenemos 2 MBRs
		// comprobamos si se intersecan

		// obtenemos el id de la tabla que pertenece segun el nombre
		int pos = 0;
		while (!arbol[pos].equals(tableName.concat(field))) {
			pos++;
		}

		int pos2 = 0;
		while (!arbol[pos2].equals(tableName2.concat(field2))) {
			pos2++;
		}

		Node n = null;
		Node n2 = null;

		// Each rectangle must equal an entry already in its tree; if it is missing, findLeaf_idx
		// returns -1 and getNode gets that id.
		n = arbolR[pos].getNode(findLeaf_idx(val, pos)); // findLeaf calcula la
															// posición en el
															// árbol del objeto
															// val
		n2 = arbolR[pos2].getNode(findLeaf_idx(val2, pos2));// findLeaf calcula
															// la posición en
															// el árbol del
															// objeto val2
		// Search the entry of each MBR
		int a = findEntry_idx(val, n); // Miro la posición del entry en el nodo
										// n ya encontrado
		int b = findEntry_idx(val2, n2);

		// Check intersects
		if (Rectangle.intersects(n.entriesMinX[a], n.entriesMinY[a],
				n.entriesMaxX[a], n.entriesMaxY[a], n2.entriesMinX[b],
				n2.entriesMinY[b], n2.entriesMaxX[b], n2.entriesMaxY[b])) // Comprobación
																			// de
																			// la
																			// intersección
			return true;
		else
			return false;
	}

	// ------------------Api Methods-----------------------

	public static void updateIDX(int inst, int postree, int gid, Rectangle r) {
		// Ejecutamos la instrucción convenientemente
		if (inst == Trigger.INSERT) {
			arbolR[postree].add(r, gid);
		} else if (inst == Trigger.DELETE) {
			arbolR[postree].delete(r, gid);
		}
	}

	// ----------------------------------------------------

	public static void initIDX(Connection conn) throws Exception {

		// CREAMOS LA TABLA "ACT_IDX" O ESQUELETO DE LA INFORMACION SOBRE LOS
		// INDICES
		Statement stmt = conn.createStatement();
		// Dropping ACT_IDX here clears the slot records, but arbolR, arbol and numarbol stay in
		// memory, so running init again in the same JVM uses fresh slots.
		stmt
				.execute("DROP TABLE IF EXISTS ACT_IDX;"
						+ "CREATE TABLE ACT_IDX (TABLENAME VARCHAR(30), FIELD VARCHAR(30), POSITION INT, PRIMARY KEY(TABLENAME,FIELD))");

		// -----------------------------------------------------------------------------
		ResultSet indices = stmt
				.executeQuery("SELECT F_TABLE_NAME as tableName,F_GEOMETRY_COLUMN field from JASPA.GEOMETRY_COLUMNS");

		// At most 5 geometry columns are indexed; the rest need st_createSpIndex.
		for (int i = 1; indices.next() && i <= 5; i++) {

			AuxIdx.createSpatialIndex(conn, indices.getString(1), indices
					.getString(2));

		}
		stmt.close();
	}

}
