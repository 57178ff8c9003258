/*
 * Runs Function.main once for the class against a TCP H2 server holding a fresh file database
 * seeded by a SQL script, captures what main prints, and checks the printed ids and the aliases it
 * registers. A second test builds the index with CreateSpatialIndexH2 over the same server and
 * queries the loaded tree.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Function.main against a TCP server on this machine; surefire points user.home, where the server
 * keeps ~/myfirstjaspadb, at target/home.
 */
public class FunctionMainTest {

    private static final String URL = "jdbc:h2:tcp://localhost/~/myfirstjaspadb;SCHEMA_SEARCH_PATH=PUBLIC,JASPA";
    private static final String PASSWORD = "<db-password>";
    private static Server server;
    private static Connection conn;
    private static String printed;

    @BeforeClass
    public static void startServerAndRunMain() throws Exception {
        // Deletes any earlier database files so each run starts from the script.
        DeleteDbFiles.execute(System.getProperty("user.home"), "myfirstjaspadb", true);
        // -ifNotExists lets the remote connection below create the database.
        server = Server.createTcpServer("-tcpPort", "9092", "-ifNotExists").start();
        conn = DriverManager.getConnection(URL, "sa", PASSWORD);
        conn.createStatement().execute("RUNSCRIPT FROM 'stubs/jaspa.sql'");
        SpatialDb.table(conn, "SOILS", new double[] { 0, 0, 1, 1 }, new double[] { 2, 2, 3, 3 });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured while main runs, and System.out is restored in finally even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            Function.main();
        } finally {
            System.setOut(stdout);
        }
        printed = out.toString();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        conn.close();
        server.stop();
    }

    @Test
    public void mainRegistersItsAliasesAndPrintsTheGids() throws Exception {
        // \R splits on any line break, so the check doesn't depend on the platform's separator.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(printed.trim().split("\\R")));
        assertEquals(2, SpatialDb.count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.FUNCTION_ALIASES WHERE ALIAS_SCHEMA = 'JASPA'"
                + " AND ALIAS_NAME IN ('ST_LOADSPINDEX', 'ST_USESPINDEX')"));
    }

    @Test
    public void useSpIndexAnswersFromTheLoadedTree() throws Exception {
        CreateSpatialIndexH2.main(new String[] { "--b:" + URL, "--u:sa", "--p:" + PASSWORD, "--t:SOILS", "--c:GEOM" });
        // Inserted after the index is built; row 3 in the answer below shows the load sees it.
        SpatialDb.insert(conn, "SOILS", 3, new double[] { 2.5, 2.5, 4, 4 });
        assertEquals(1, SpatialDb.count(conn, "CALL ST_LOADSPINDEX('SOILS', 'GEOM')"));
        // Row 2 at (2,2,3,3) only overlaps the window yet is returned; row 1 at (0,0,1,1) lies
        // outside it.
        assertEquals(Arrays.asList(2, 3), SpatialDb.query(conn, "CALL ST_USESPINDEX('SOILS', 'GEOM', 2.5, 2.5, 5, 5)"));
    }
}
