/*
 * Stand-in for the app's whole remote side, for tests and manual runs only: the SQL Server (TdsServer
 * over an in-memory H2 database filled from schema.sql), the back office that answers the app's
 * requests (BackOffice) and the web server that tells the current app version (asked by Splash).
 *
 * Settings: system properties, or arguments key=value to main (key without the "stub." prefix).
 *   stub.sqlPort   14330   SQL Server port on 127.0.0.1 (0: any free port)
 *   stub.db        savdo   database name (the app's "nomi")
 *   stub.login     sa      login
 *   stub.password  parol   password
 *   stub.httpPort  80      version server port on 127.0.0.1 (0: any free port)
 *   stub.version   1.1     version served at /dur_novvot/get_app_version.php
 *   stub.schema    -       schema file; default: schema.sql beside this file (on the class path)
 * The app asks http://www.shop-server.example/dur_novvot/get_app_version.php: run its JVM with
 * -Djdk.net.hosts.file=FILE, FILE holding the line "127.0.0.1 www.shop-server.example", and keep
 * the version server on port 80.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;
import org.h2.tools.RunScript;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class StubServers {
    public static String db, login, password, version;
    private static String h2Url;
    private static int runs;
    private static Connection keeper;
    private static TdsServer sql;
    private static HttpServer http;
    private static BackOffice backOffice;

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int eq = a.indexOf('=');
            System.setProperty("stub." + a.substring(0, eq), a.substring(eq + 1));
        }
        int[] ports = start();
        System.out.println("SQL Server stand-in: ip 127.0.0.1:" + ports[0] + ", nomi " + db + ", login " + login
                + ", parol " + password);
        System.out.println("Version server: http://127.0.0.1:" + ports[1] + "/dur_novvot/get_app_version.php -> " + version);
        Thread.currentThread().join();
    }

    /** Starts the three stand-ins with fresh data; returns {SQL Server port, version server port}. */
    public static synchronized int[] start() throws Exception {
        stop();
        db = setting("db", "savdo");
        login = setting("login", "sa");
        password = setting("password", "parol");
        version = setting("version", "1.1");
        // Each start gets a new in-memory database and stop() drops it, so nothing written
        // survives a restart, unlike SQL Server.
        h2Url = "jdbc:h2:mem:stub" + (++runs) + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        keeper = db();
        try (Reader schema = schema()) {
            RunScript.execute(keeper, schema);
        }
        sql = new TdsServer(Integer.parseInt(setting("sqlPort", "14330")), h2Url, db, login, password);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(setting("httpPort", "80"))), 0);
        http.createContext("/dur_novvot/get_app_version.php", ex -> {
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        backOffice = new BackOffice(db());
        return new int[]{sql.port(), http.getAddress().getPort()};
    }

    /** Stops whatever runs and drops the data. */
    public static synchronized void stop() throws IOException, SQLException {
        if (backOffice != null) backOffice.stop();
        if (http != null) http.stop(0);
        if (sql != null) sql.close();
        if (keeper != null) {
            keeper.createStatement().execute("SHUTDOWN");
            keeper.close();
        }
        backOffice = null;
        http = null;
        sql = null;
        keeper = null;
    }

    /** A new connection to the running stand-in's H2 database, to look at or change its data. */
    public static Connection db() throws SQLException {
        return DriverManager.getConnection(h2Url);
    }

    private static String setting(String key, String def) {
        return System.getProperty("stub." + key, def);
    }

    private static Reader schema() throws IOException {
        String file = System.getProperty("stub.schema");
        InputStream in = file != null ? new FileInputStream(file) : StubServers.class.getResourceAsStream("/stubserver/schema.sql");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
