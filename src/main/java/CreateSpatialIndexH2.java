/*
 * Builds an in-memory R-tree over the bounding rectangles of the geometries in an H2 table, keeps
 * a copy of those rectangles in a side table named SpatialDataMBRTable_<table>_<column>, and
 * answers rectangle searches against the tree. createSpatialIndex (run from main) checks the
 * JASPA.GEOMETRY_COLUMNS_EXTEND registry, sets the index flag and recreates the side table. It
 * then fills that table and the tree through insertMBRFromSpatialDataTableIntoSpatialDataMBRTable,
 * and registers triggers and SQL aliases. loadSpatialDataMBRFromDatabaseToMemory rebuilds the tree
 * from the side table alone. Every method shares the static arbolR, so the last load or insert for
 * any table decides what the contain and intersect searches walk.
 */
import gnu.trove.TIntStack;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.h2.tools.SimpleResultSet;

/**
 * All members are static and the constructor does nothing, so the methods are called on the class
 * and all of them share the single arbolR.
 */
public class CreateSpatialIndexH2 {
    /**
     * Shared by all methods: each load or insert replaces arbolR. nRoot is not set: each search
     * finds its tree's root in a local of the same name.
     */
    public static RTree arbolR;
    public static int nRoot;

    public CreateSpatialIndexH2() {

    }

    /**
     * @param con Connection
     * @param TABLE_NAME String
     * @param GEOMETRY_COLUMN String
     * @throws Exception
     * @return RTree
     */
    public static RTree loadSpatialDataMBRFromDatabaseToMemory(Connection con,String TABLE_NAME,String GEOMETRY_COLUMN) throws Exception {
            // recuperar una secuencia de Registros
        checkIdentifier(TABLE_NAME);
        // Both names must pass checkIdentifier before they are pasted into the side table's name,
        // because they go into SQL text rather than being bound as parameters.
        checkIdentifier(GEOMETRY_COLUMN);
        float mbrMinX = 0.0f;
        float mbrMinY = 0.0f;
        float mbrMaxX = 0.0f;
        float mbrMaxY = 0.0f;
        // A fresh tree with default properties replaces arbolR here; unlike the insert path, no
        // node-size limits are set, so node sizes follow RTree's defaults.
        arbolR = new RTree();
        Properties p = new Properties();
        arbolR.init(p);
        Statement stmt2 = con.createStatement();
        // Columns are read by position in the order createSpatialIndex creates the side table:
        // SGID, XMIN, YMIN, XMAX, YMAX.
        ResultSet rss2 = stmt2.executeQuery("select * from SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN);

        while (rss2.next() ) {
            // Each cell goes through toString and is then parsed, so the key must read as an int
            // and each bound as a float; a NULL cell would make toString throw.
            int puntero=Integer.valueOf(rss2.getObject(1).toString());
            mbrMinX=Float.valueOf(rss2.getObject(2).toString());
            mbrMinY=Float.valueOf(rss2.getObject(3).toString());
            mbrMaxX=Float.valueOf(rss2.getObject(4).toString());
            mbrMaxY=Float.valueOf(rss2.getObject(5).toString());
            // The SGID becomes the entry id, so the search methods return the key values that were
            // stored in the side table.
            arbolR.add(new Rectangle(mbrMinX,mbrMinY,mbrMaxX,mbrMaxY),puntero);
        }//while
        stmt2.close();
        // The returned tree is the same object now held in arbolR for later searches.
        return arbolR;
}


    /**
     * Reads the bounds of every geometry in the data table, adds each one to a new arbolR and
     * writes the same values into the side table, which must already exist. createSpatialIndex
     * creates the side table just before it calls this method.
     */
    public static void insertMBRFromSpatialDataTableIntoSpatialDataMBRTable(Connection con,String TABLE_NAME,String GEOMETRY_COLUMN) throws Exception {
        // recuperar una secuencia de Registros
        checkIdentifier(TABLE_NAME);
        checkIdentifier(GEOMETRY_COLUMN);
        DatabaseMetaData dbmd = con.getMetaData();
        // getColumns matches TABLE_NAME exactly as given, which is why createSpatialIndex
        // upper-cases the names first; if no columns are found, PK stays empty and the SELECT
        // below has no key column.
        ResultSet rs = dbmd.getColumns(null, null, TABLE_NAME, null);
        String PK="";
        int i;
        i=0;
       // The first column listed is taken as the key, and the loop stops once it reaches the
       // geometry column. Example: columns ID, NAME, GEOM give PK=ID.
       while (rs.next()) {
           if (i==0) PK=rs.getString("COLUMN_NAME");
           if (rs.getString("COLUMN_NAME").equals(GEOMETRY_COLUMN)){
               break;}
           i++;
         }
        rs.close();
        Statement stmt = con.createStatement();
        // The key and the four ST_ bounds come back as columns 1 to 5 in that order, and the loop
        // below reads them by those positions.
        ResultSet rss = stmt.executeQuery("select "+PK+" ,ST_xmin("+GEOMETRY_COLUMN+"),ST_ymin("+GEOMETRY_COLUMN+"),ST_xmax("+GEOMETRY_COLUMN+"),ST_ymax("+GEOMETRY_COLUMN+")  from "+TABLE_NAME);
        arbolR = new RTree();
        Properties p = new Properties();
        // Each node holds between 3 and 6 entries, so a table with seven rows already forces a
        // leaf to split.
        p.setProperty("maxNodeEntries", "6");
        p.setProperty("minNodeEntries", "3");
        arbolR.init(p);
        int punteros = 0;
        float mbrMinX = 0.0f;
        float mbrMinY = 0.0f;
        float mbrMaxX = 0.0f;
        float mbrMaxY = 0.0f;
        // A second statement is needed because running the INSERTs on stmt would close the result
        // set rss that is still being read.
        Statement stmt2 = con.createStatement();
          while (rss.next() ) {
              // A row with a null geometry has no bounds and stays out of the index.
              if (rss.getObject(2) == null) continue;
              punteros = Integer.valueOf(rss.getObject(1).toString());
              mbrMinX=Float.valueOf(rss.getObject(2).toString());
              mbrMinY=Float.valueOf(rss.getObject(3).toString());
              mbrMaxX=Float.valueOf(rss.getObject(4).toString());
              mbrMaxY=Float.valueOf(rss.getObject(5).toString());
              arbolR.add(new Rectangle(mbrMinX,mbrMinY,mbrMaxX,mbrMaxY),punteros);
              // Bounds are written as text into the SQL; Float.toString gives the shortest form
              // that reads back as the same float, so the REAL columns get the values the tree
              // holds, for example 2.5 for 2.5f.
              stmt2.execute("INSERT INTO SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+" VALUES("+Integer.toString(punteros)+","+Float.toString(mbrMinX)+","+Float.toString(mbrMinY)+","+Float.toString(mbrMaxX)+","+Float.toString(mbrMaxY)+")");
         }//while
          stmt.close();
          stmt2.close();
}

  /**
   * Returns the ids of tree entries whose rectangle lies wholly inside the query box, in a
   * one-column result set named ID. The search runs over arbolR, so it covers whichever tree the
   * last load or insert built.
   */
  public static SimpleResultSet getContainFunction(Connection con,String TABLE_NAME,String GEOMETRY_COLUMN,float minX,float minY,float maxX,float maxY) throws Exception {
      SimpleResultSet rs;
      rs = new SimpleResultSet();
      rs.addColumn("ID", Types.INTEGER, 10, 0);
      // Matches are stored from index 1 onward, so w is both the number of matches and the last
      // slot filled.
      int[] numObjects=new int[1000000];
      TIntStack pila=new TIntStack();
      TIntStack pila1=new TIntStack();
      int nRootl;
      int nivelRoot=0;
      int nRoot=0;
      // la raiz es el nodo de mayor nivel
      for (nRootl = 0; nRootl <= arbolR.getHighestUsedNodeId(); nRootl++) {
          Node n = arbolR.getNode(nRootl);
          // The strict > keeps the lowest id among nodes of equal level; if no node has a level
          // above 0, nRoot stays 0.
          if (n.level>nivelRoot) {
              nivelRoot=n.level;
              nRoot=nRootl;
              }
          }
      // Both stacks start in step: the root node paired with a last-visited entry of -1, so its
      // scan begins at entry 0.
      pila.reset();
      pila.push(nRoot);
      pila1.reset();
      pila1.push(-1);
      int w=0;
      int k1;
      int k=0;
      // recorrido en profundidad: pila guarda los nodos, pila1 la ultima entrada visitada de cada nodo
      while (pila.size()>0){
          // Each pass resumes the node on top of pila just after the entry index on top of pila1.
          // Example: root r finds its first intersecting entry at k=2, so the stacks go from
          // [r],[-1] to [r,c],[2,-1]. When c is finished, both pops leave [r],[2], and the next
          // pass on r starts at entry 3.
          Node n = arbolR.getNode(pila.peek());
          k1=pila1.peek();
          k1++;
          boolean find=false;
          if (!n.isLeaf()){
              // Inner entries are followed when they merely intersect the box, because a child
              // whose rectangle only overlaps the box can still hold entries that lie wholly
              // inside it.
              for (k=k1;k<(n.entryCount); k++) {
                  if (Rectangle.intersects(minX,minY,maxX,maxY,n.entriesMinX[k], n.entriesMinY[k],
                   n.entriesMaxX[k], n.entriesMaxY[k])) {
                      pila.push(n.ids[k]);
                      // Replacing the parent's top with k records where its scan should resume,
                      // and pushing -1 starts the child's scan at entry 0.
                      pila1.pop();
                      pila1.push(k);
                      pila1.push(-1);
                      find=true;
                      break;
                  }
              }
              // continue skips the pops below, so the parent stays on the stack until none of its
              // remaining entries intersect the box.
              if (find) continue;
          }
          else {
              // A leaf is scanned completely in one visit, so it is popped as soon as this loop
              // ends.
              for (k=0;k<n.entryCount;k++){
                  // Containment test, with edges equal to the box counting as inside. Example:
                  // query (0,0,10,10) takes entry (2,2,5,5) but not (8,8,12,12), which only
                  // overlaps.
                  if ((minX<=n.entriesMinX[k])&&(minY<=n.entriesMinY[k])&&
                      (maxX>=n.entriesMaxX[k])&&(maxY>=n.entriesMaxY[k]))
                      {
                      w++;
                      numObjects[w]=n.ids[k];
                      }
              }
          }
          // This point is reached when an inner node has no intersecting entry after k1 or when a
          // leaf is done. Popping returns control to the parent, whose pila1 top holds the entry
          // to resume after.
          pila.pop();
          pila1.pop();
      }
      if (w>0)
      {
          // Rows are added in the order the depth-first walk met them, with no sorting and no
          // removal of repeats.
          for(k=1;k<=w;k++){
              System.out.println("Encontrado Objeto "+k+" SRID="+numObjects[k]);
              rs.addRow(numObjects[k]);
          }
      }
      else System.out.println("No se ha encontrado ningun objeto dentro del Rectangulo"+arbolR.size());
      return rs;
    }

  /**
   * @param con Connection
   * @param TABLE_NAME String
   * @param GEOMETRY_COLUMN String
   * @return ResultSet
   */
  public static SimpleResultSet getIntersectFunction(Connection con,String TABLE_NAME,String GEOMETRY_COLUMN,float minX,float minY,float maxX,float maxY) throws Exception {
      // Runs the same root search and two-stack walk as getContainFunction; only the leaf test
      // differs, so any overlap counts. Example: entry (8,8,12,12) matches query (0,0,10,10).
      SimpleResultSet rs;
      rs = new SimpleResultSet();
      rs.addColumn("ID", Types.INTEGER, 10, 0);
      int[] numObjects=new int[1000000];
      TIntStack pila=new TIntStack();
      TIntStack pila1=new TIntStack();
      int nRootl;
      int nivelRoot=0;
      int nRoot=0;
      // la raiz es el nodo de mayor nivel
      for (nRootl = 0; nRootl <= arbolR.getHighestUsedNodeId(); nRootl++) {
          Node n = arbolR.getNode(nRootl);
          if (n.level>nivelRoot) {
              nivelRoot=n.level;
              nRoot=nRootl;
              }
          }
      pila.reset();
      pila.push(nRoot);
      // Prints the root found by the level scan next to the tree's own root id so the two can be
      // compared.
      System.out.print("nRoot:"+nRoot+"   ok:"+arbolR.getRootNodeId());
      pila1.reset();
      pila1.push(-1);
      int w=0;
      int k1;
      int k=0;
      // recorrido en profundidad: pila guarda los nodos, pila1 la ultima entrada visitada de cada nodo
      while (pila.size()>0){
          Node n = arbolR.getNode(pila.peek());
          k1=pila1.peek();
          k1++;
          boolean find=false;
          if (!n.isLeaf()){
              for (k=k1;k<(n.entryCount); k++) {
                  if (Rectangle.intersects(minX,minY,maxX,maxY,n.entriesMinX[k], n.entriesMinY[k],
                   n.entriesMaxX[k], n.entriesMaxY[k])) {
                      pila.push(n.ids[k]);
                      pila1.pop();
                      pila1.push(k);
                      pila1.push(-1);
                      find=true;
                      break;
                  }
              }
              if (find) continue;
          }
          else {
              for (k=0;k<n.entryCount;k++){
                  // Leaves use the same Rectangle.intersects call as inner nodes, so a leaf entry
                  // is reported under exactly the rule that led the walk down to it.
                  if (Rectangle.intersects(minX,minY,maxX,maxY,n.entriesMinX[k], n.entriesMinY[k],n.entriesMaxX[k], n.entriesMaxY[k]))
                      {
                      w++;
                      numObjects[w]=n.ids[k];
                      }
              }
          }
          pila.pop();
          pila1.pop();
      }
      if (w>0)
      {
          for(k=1;k<=w;k++){
              System.out.println("Encontrado Objeto "+k+" SRID="+numObjects[k]);
              rs.addRow(numObjects[k]);
          }
      }
      else System.out.println("No se ha encontrado ningun objeto dentro del Rectangulo"+arbolR.size());
      return rs;
    }


    /**
     * @param rt RTree
     */
    public static void rTreeView(RTree rt) throws Exception{
    // Prints every node id from 0 up to the highest used one, with its MBR. For each node it then
    // prints all maxNodeEntries slots, not only its entryCount, so slots past the count show
    // whatever the arrays still hold.
    int link = 0;
    int k1=0;

    for (link = 0; link <= rt.getHighestUsedNodeId(); link++) {
        Node n = rt.getNode(link);
        System.out.println("Node id="+link+", Rectangle= "+Float.toString(n.mbrMinX)+":"+
                           Float.toString(n.mbrMinY)+":"+Float.toString(n.mbrMaxX)+":"+
                           Float.toString(n.mbrMaxY));
        System.out.print("   punteros: ");
        for (k1=0;k1<rt.maxNodeEntries;k1++){
            System.out.print("  "+n.ids[k1]);
            System.out.print("  Rectangle= ("+n.entriesMinX[k1]+":"+n.entriesMinY[k1]+":"+n.entriesMaxX[k1]+":"+n.entriesMaxY[k1]+")");
            System.out.println();
        }
        System.out.println("");
    }
}

  /**
   * @param con Connection
   * @param TABLE_NAME String
   * @param GEOMETRY_COLUMN String
   * @throws Exception
   */
  public static boolean createSpatialIndex(Connection con,String TABLE_NAME,String GEOMETRY_COLUMN) throws Exception{
      // Returns false and changes nothing when the registry has no row for the table and column
      // pair. Otherwise it runs the setup steps below in order and returns true.
      checkIdentifier(TABLE_NAME);
      checkIdentifier(GEOMETRY_COLUMN);
      // Each name is bound in both upper and lower case, so a registry row stored in either form
      // matches; a mixed-case stored name such as Roads would not match.
      PreparedStatement st=con.prepareStatement("SELECT count(*) as cont from "+
                                     "JASPA.GEOMETRY_COLUMNS_EXTEND WHERE (F_TABLE_NAME=? or F_TABLE_NAME=?) and "+
         "(F_GEOMETRY_COLUMN=? or F_GEOMETRY_COLUMN=?)");
      st.setString(1,TABLE_NAME.toUpperCase());
      st.setString(2,TABLE_NAME.toLowerCase());
      st.setString(3,GEOMETRY_COLUMN.toUpperCase());
      st.setString(4,GEOMETRY_COLUMN.toLowerCase());
      ResultSet rs = st.executeQuery();
      // count(*) always yields exactly one row, so a single next() reaches it.
      rs.next();
      int count=rs.getInt("cont");
      System.out.println(count);
      st.close();
      if (count>0) {
          // The database keeps unquoted names in upper case, and the metadata lookup and the
          // triggers match names exactly.
          TABLE_NAME=TABLE_NAME.toUpperCase();
          GEOMETRY_COLUMN=GEOMETRY_COLUMN.toUpperCase();
          //Actualizar a GEOMETRY_COLUMNS_EXTEND
          try{
              // Each step below has its own try, so an SQLException is only printed and the next
              // step still runs; only the fill step, which has no try, can end the method with an
              // exception.
              PreparedStatement stmt = con.prepareStatement("UPDATE JASPA.GEOMETRY_COLUMNS_EXTEND SET F_SPATIAL_INDEX_DEDICATED_COLUMN='TRUE' "+
              "WHERE(F_TABLE_NAME=? or F_TABLE_NAME=?) and "+
              "(F_GEOMETRY_COLUMN=? or F_GEOMETRY_COLUMN=?)"
              );
              stmt.setString(1,TABLE_NAME.toUpperCase());
              stmt.setString(2,TABLE_NAME.toLowerCase());
              stmt.setString(3,GEOMETRY_COLUMN.toUpperCase());
              stmt.setString(4,GEOMETRY_COLUMN.toLowerCase());
              stmt.executeUpdate();
              stmt.close();
           }
           catch( SQLException e ) {
           System.err.println("SQLException: " + e.getMessage());
           }

          // CREAR TABLA INDICE
          try{
               // Dropping first means a rerun rebuilds the side table empty before the fill step
               // inserts into it. SGID is the primary key, so a repeated key value in the data
               // table makes that INSERT fail.
               Statement stmt = con.createStatement();
               stmt.execute("DROP TABLE IF EXISTS SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+";CREATE TABLE SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"(SGID INT PRIMARY KEY,XMIN REAL, YMIN REAL, XMAX REAL, YMAX REAL)");
               stmt.close();
               System.out.println();
               System.out.println("La estructura de la tabla indice se ha creado correctamente y se llama: SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN);
               System.out.println();
          }
          catch( SQLException e ) {
          System.err.println("SQLException: " + e.getMessage());
          }

          // RELLENAR DATOS TABLA INDICE
          insertMBRFromSpatialDataTableIntoSpatialDataMBRTable(con,TABLE_NAME,GEOMETRY_COLUMN);
          System.out.println();
          System.out.println("La tabla indice se ha rellenado convenientemente con los MBR de los datos geometricos y se han cargado en memoria");
          System.out.println();


          //Trigger de actualizacion del indice espacial en la tabla de datos...


          try {
              Statement stmt = con.createStatement();
              // This alias exposes TriggerSynchronizeSpatialIndex.setTriggerData to SQL; it is
              // called further down, once per trigger, with the trigger name and the geometry
              // column.
              stmt.execute("DROP ALIAS IF EXISTS TRIGGER_SET_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+";CREATE ALIAS TRIGGER_SET_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+" FOR \""+TriggerSynchronizeSpatialIndex.class.getName()+".setTriggerData\"");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              // There is one AFTER trigger per event (INSERT, DELETE, UPDATE), each named
              // <table>_<column>_<suffix>, so the drop-then-create replaces any earlier trigger of
              // the same name.
              stmt.execute("DROP TRIGGER IF EXISTS "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_INS; CREATE TRIGGER "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_INS"+" AFTER INSERT ON "+TABLE_NAME+" FOR EACH ROW CALL \"TriggerSynchronizeSpatialIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("DROP TRIGGER IF EXISTS "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_DEL; CREATE TRIGGER "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_DEL"+" AFTER DELETE ON "+TABLE_NAME+" FOR EACH ROW CALL \"TriggerSynchronizeSpatialIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("DROP TRIGGER IF EXISTS "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_UPD; CREATE TRIGGER "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_UPD"+" AFTER UPDATE ON "+TABLE_NAME+" FOR EACH ROW CALL \"TriggerSynchronizeSpatialIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          //Activar los triggers mediante TRIGGER_SET
          try {
              Statement stmt = con.createStatement();
              // These calls pass each trigger's name and the geometry column to setTriggerData;
              // they run only after the three triggers and the alias have been created.
              stmt.execute("CALL TRIGGER_SET_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"('"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_INS','"+GEOMETRY_COLUMN+"')");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CALL TRIGGER_SET_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"('"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_DEL','"+GEOMETRY_COLUMN+"')");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CALL TRIGGER_SET_"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"('"+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_UPD','"+GEOMETRY_COLUMN+"')");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          System.out.println();
          System.out.println("Los triggers asociados a la tabla de datos y a la tabla indice se han creado y activado correctamente");
          System.out.println();

          try {
              Statement stmt = con.createStatement();
              // IF NOT EXISTS keeps these six aliases if an earlier index on another table already
              // created them; they map to static methods of a class named Function.
              stmt.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_CREATE_SPIDX FOR \"Function.st_createSpIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_DROP_SPIDX FOR \"Function.st_dropSpIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_LOAD_SPIDX FOR \"Function.st_loadSpIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_CLEAN_SPIDX FOR \"Function.st_cleanSpIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_CONTAIN_SPIDX FOR \"Function.st_containSpIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("CREATE ALIAS IF NOT EXISTS JASPA.ST_INTERSECT_SPIDX FOR \"Function.st_intersectSpIndex\" ");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }
          System.out.println();
          System.out.println("Los alias ST_CREATE_SPIDX,ST_DROP_SPIDX,ST_CLEAN_SPIDX,ST_LOAD_SPIDX,ST_CONTAIN_SPIDX y ST_INTERSECT_SPIDX se han creado satisfactoriamente y pueden ser invocados desde la consola de H2");
          System.out.println();
          return true;
      }
      else {
          System.out.println("Error: La tabla a indexar no existe o la columna a indexar no existe o no es de tipo geometrico");
          return false;
      }
  }

  /**
   * @param con Connection
   * @param TABLE_NAME String
   * @param GEOMETRY_COLUMN String
   * @throws Exception
   */
  public static boolean dropSpatialIndex(Connection con,String TABLE_NAME,String GEOMETRY_COLUMN) throws Exception{
      // Runs the same registry check as createSpatialIndex, but the names are not upper-cased
      // here, so the objects are dropped under the names exactly as given.
      checkIdentifier(TABLE_NAME);
      checkIdentifier(GEOMETRY_COLUMN);
      PreparedStatement st=con.prepareStatement("SELECT count(*) as cont from "+
                                     "JASPA.GEOMETRY_COLUMNS_EXTEND WHERE (F_TABLE_NAME=? or F_TABLE_NAME=?) and "+
         "(F_GEOMETRY_COLUMN=? or F_GEOMETRY_COLUMN=?)");
      st.setString(1,TABLE_NAME.toUpperCase());
      st.setString(2,TABLE_NAME.toLowerCase());
      st.setString(3,GEOMETRY_COLUMN.toUpperCase());
      st.setString(4,GEOMETRY_COLUMN.toLowerCase());
      ResultSet rs = st.executeQuery();
      rs.next();
      int count=rs.getInt("cont");
      System.out.println(count+"t:"+TABLE_NAME+"c:"+GEOMETRY_COLUMN);
      st.close();

      if (count>0) {
          //Actualizar a GEOMETRY_COLUMNS_EXTEND
          try{
              // Sets the flag back to FALSE; the JASPA function aliases and the in-memory arbolR
              // are left as they are.
              PreparedStatement stmt = con.prepareStatement("UPDATE JASPA.GEOMETRY_COLUMNS_EXTEND SET F_SPATIAL_INDEX_DEDICATED_COLUMN='FALSE' "+
              "WHERE(F_TABLE_NAME=? or F_TABLE_NAME=?) and "+
              "(F_GEOMETRY_COLUMN=? or F_GEOMETRY_COLUMN=?)"
              );
              stmt.setString(1,TABLE_NAME.toUpperCase());
              stmt.setString(2,TABLE_NAME.toLowerCase());
              stmt.setString(3,GEOMETRY_COLUMN.toUpperCase());
              stmt.setString(4,GEOMETRY_COLUMN.toLowerCase());
              stmt.executeUpdate();
              stmt.close();
           }
           catch( SQLException e ) {
           System.err.println("SQLException: " + e.getMessage());
           }

          // ELIMINAR TABLA INDICE
          try{
               Statement stmt = con.createStatement();
               stmt.execute("DROP TABLE IF EXISTS SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN);
               stmt.close();
               System.out.println();
               System.out.println("La estructura de la tabla indice se ha elimado correctamente y se llamaba: SpatialDataMBRTable_"+TABLE_NAME+"_"+GEOMETRY_COLUMN);
               System.out.println();
          }
          catch( SQLException e ) {
          System.err.println("SQLException: " + e.getMessage());
          }

          //Elimina Alias de triggers...
          try {
              Statement stmt = con.createStatement();
              // Every drop uses IF EXISTS and has its own try, so an index that was only partly
              // built can still be removed step by step.
              stmt.execute("DROP ALIAS IF EXISTS TRIGGER_SET_"+TABLE_NAME+"_"+GEOMETRY_COLUMN);
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("DROP TRIGGER IF EXISTS "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_INS");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("DROP TRIGGER IF EXISTS "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_DEL");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          try {
              Statement stmt = con.createStatement();
              stmt.execute("DROP TRIGGER IF EXISTS "+TABLE_NAME+"_"+GEOMETRY_COLUMN+"_UPD");
              stmt.close();
          }
          catch (SQLException e) {
              System.err.println("SQLException: " + e.getMessage());
          }

          System.out.println();
          System.out.println("Los triggers asociados a la tabla de datos y a la tabla indice se han eliminado correctamente");
          System.out.println();
          return true;

      } // if principal
      else {
          System.out.println("Error: La tabla a eliminar no existe o la columna a indexar no existe o no es de tipo geometrico");
          return false;
      }
  }


  /**
   * Accepts a name only if every character is a letter or an underscore, or a digit in any
   * position after the first; null and empty names throw. Example: ROADS_2 passes, while 2ROADS
   * and ROADS-2 throw.
   */
  private static void checkIdentifier(String name) throws SQLException {
      if (name == null || name.length() == 0) {
          throw new SQLException("Invalid identifier: " + name);
      }
      for (int i = 0; i < name.length(); i++) {
          char c = name.charAt(i);
          // Character.isLetter accepts letters of any alphabet, not only A to Z.
          if (!(c == '_' || Character.isLetter(c) || (i > 0 && Character.isDigit(c)))) {
              throw new SQLException("Invalid identifier: " + name);
          }
      }
  }

  /**
   * Expects either two arguments, --t:<table> and --c:<column>, or five with --b, --u and --p
   * added. It then opens a connection and builds the index through createSpatialIndex.
   */
  public static void main(String[] args) throws Exception{
      String TABLE_NAME= "";
      String GEOMETRY_COLUMN="";

      int numArg=args.length;
      int ips=0;

      java.util.HashMap options= new java.util.HashMap();

      int j;

      if (!((numArg==2)||(numArg==5)))
          System.out.println(numArg+" -Error: Numero de argumentos incorrectos..\n Ejemplo: CreateSpatialIndexH2 --b:Database --u:username --p:password --t:table --c:GeometryColumn");
      else {
          for(int i = 0; i< numArg; i++){
              j=args[i].length();
              // The key is the first three characters and the value starts after the fourth, so
              // --t:roads gives key --t and value roads; an argument shorter than four characters
              // makes substring throw.
              options.put(args[i].substring(0,3),args[i].substring(4,j));
          }
          for(Iterator reg = options.entrySet().iterator(); reg.hasNext();){
              Map.Entry entries = (Map.Entry)reg.next();
              String evaluar = (String)entries.getKey();
              String detalle= (String)entries.getValue();
              // Each known key adds its own decimal digit: --b 10000, --u 1000, --p 100, --t 10,
              // --c 1. Two arguments --t and --c sum to 11, and all five sum to 11111. A repeated
              // key collapses into one map entry, so --t given twice leaves a smaller sum and is
              // rejected.
              if (evaluar.equals("--b"))
                  {ips=ips+10000;}
              if (evaluar.equals("--u"))
                  {ips=ips+1000;}
              if (evaluar.equals("--p"))
                  {ips=ips+100;}
              if (evaluar.equals("--t"))
                  {ips=ips+10;}
              if (evaluar.equals("--c"))
                  {ips++;
              }
          }
          if ((ips!=11)&&(ips!=11111))
             System.out.println(ips+" -"+numArg+"Error: Numero de argumentos incorrectos.\n Ejemplo: CreateSpatialIndexH2 --b:Database --u:username --p:password --t:table --c:GeometryColumn");
          else {
              // ARRANCAR Y CREAR EL INDICE ESPACIAL
              String driver = "org.h2.Driver";
              String connection = "jdbc:h2:tcp://localhost/~/myfirstjaspadb;SCHEMA_SEARCH_PATH=PUBLIC,JASPA";
              String nombreusuario = "sa";
              String passwordusuario = "123";

              // A sum of 11 keeps the built-in connection settings; 11111 takes the URL, user and
              // password from the arguments.
              if (ips==11)
              {
                  connection = "jdbc:h2:tcp://localhost/~/myfirstjaspadb;SCHEMA_SEARCH_PATH=PUBLIC,JASPA";
                  nombreusuario = "sa";
                  passwordusuario = "123";
                  TABLE_NAME=(String) options.get("--t");
                  GEOMETRY_COLUMN=(String) options.get("--c");
                  System.out.println("La tabla a indexar es :"+TABLE_NAME+" por el campo:"+GEOMETRY_COLUMN);
              }
              else
              {
                  connection =(String) options.get("--b");
                  nombreusuario =(String) options.get("--u");
                  passwordusuario =(String) options.get("--p");
                  TABLE_NAME=(String) options.get("--t");
                  GEOMETRY_COLUMN=(String) options.get("--c");
                  System.out.println(
                  "De la base de datos:"+connection+" con el usuario:"+nombreusuario+" y password:"+
                  "******"+" se va a indexar de la tabla:"+TABLE_NAME+" el campo:"+GEOMETRY_COLUMN);
              }

            // A missing driver class is only printed; getConnection below then throws if no
            // registered driver accepts the URL.
            try {
                // Cargar Driver de H2
                Class.forName(driver);
                }
                catch (ClassNotFoundException e) {
                System.err.print("ClassNotFoundException: ");
                System.err.println(e.getMessage());
                }

            Connection con = DriverManager.getConnection(connection,nombreusuario,passwordusuario);
            createSpatialIndex(con, TABLE_NAME,GEOMETRY_COLUMN);
            con.close();
          }// else
      } // else
  }// fin main
}
