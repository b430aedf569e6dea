/*
 * Stand-in for the remote Microsoft SQL Server, for tests and manual runs only. It speaks the part of
 * TDS 7.0/7.1 that the jTDS 1.3.1 driver uses (pre-login, login7, SQL batches, the RPCs
 * sp_prepare/sp_execute/sp_prepexec/sp_executesql/sp_unprepare, attention) and hands every statement
 * to an embedded H2 database. Result columns go out as INT (integer types) or NVARCHAR (NTEXT when a
 * value is longer than 4000 characters); everything else is sent as text.
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_16LE;

final class TdsServer {
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34}; // Latin1_General_CI_AS
    private static final Map<String, Integer> PROCS = Map.of("sp_executesql", 10, "sp_prepare", 11,
            "sp_execute", 12, "sp_prepexec", 13, "sp_unprepare", 15);
    /** Session settings and transaction statements that H2 does not need; they just succeed. */
    private static final Pattern IGNORED = Pattern.compile(
            "(?is)\\s*(SET\\s|EXEC(UTE)?\\s+sp_unprepare|IF\\s+@@TRANCOUNT|BEGIN\\s+TRAN|COMMIT|ROLLBACK).*");
    private static final Pattern PARAM = Pattern.compile("@P(\\d+)");
    /** T-SQL {@code INSERT INTO t (..) OUTPUT INSERTED.c VALUES (..)}, which H2 runs as a FINAL TABLE select. */
    private static final Pattern OUTPUT = Pattern.compile(
            "(?is)\\s*(INSERT\\s+INTO\\s+[\\w.\\[\\]]+\\s*\\([^)]*\\))\\s*OUTPUT\\s+INSERTED\\.(\\w+)\\s+(VALUES\\s*\\(.*\\))\\s*;?\\s*");

    private final ServerSocket server;
    private final String h2Url, db, login, password;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    TdsServer(int port, String h2Url, String db, String login, String password) throws IOException {
        this.h2Url = h2Url;
        this.db = db;
        this.login = login;
        this.password = password;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("tds-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    daemon("tds-session", () -> new Session(s).run());
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    void close() throws IOException {
        server.close();
        for (Socket s : open) s.close();
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Little-endian TDS token writer. */
    private static final class Tds extends ByteArrayOutputStream {
        Tds b(int v) { write(v); return this; }
        Tds s(int v) { return b(v).b(v >> 8); }
        Tds i(int v) { return s(v).s(v >> 16); }
        Tds bytes(byte[] v) { write(v, 0, v.length); return this; }
        Tds u(String v) { return bytes(v.getBytes(UTF_16LE)); }
        Tds bv(String v) { return b(v.length()).u(v); }
        Tds done(int token, int status, int count) { return b(token).s(status).s(0).i(count); }
        Tds error(int number, int severity, String msg) {
            b(0xAA).s(4 + 1 + 1 + 2 + 2 * msg.length() + 1 + 2 * 4 + 1 + 2).i(number).b(1).b(severity);
            return s(msg.length()).u(msg).bv("stub").b(0).s(1);
        }
        Tds env(int type, String now, String old) {
            return b(0xE3).s(3 + 2 * (now.length() + old.length())).b(type).bv(now).bv(old);
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private final Map<Integer, String> prepared = new HashMap<>();
        private Connection h2;
        private boolean tds71 = true; // TDS 7.1 (jTDS "8.0") sends collations, 7.0 does not
        private int nextHandle = 1;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                while (true) {
                    int[] type = new int[1];
                    byte[] p = read(in, type);
                    Tds o = new Tds();
                    boolean keep = switch (type[0]) {
                        // Every pre-login gets the same fixed reply, whatever options the client
                        // sends. SQL Server builds its reply from the client's request and its own
                        // settings, such as encryption.
                        case 0x12 -> { o.bytes(new byte[]{0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 8, 0, 0, 0, 0, 0, 2}); yield true; }
                        case 0x10 -> login(o, p);
                        case 0x01 -> { run(o, new String(p, UTF_16LE), List.of(), 0xFD, 0); yield true; }
                        case 0x03 -> { rpc(o, ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)); yield true; }
                        // An attention only gets its DONE acknowledgement. Statements here run to
                        // the end before the next packet is read, so nothing is cancelled, unlike
                        // SQL Server, which stops the running batch.
                        case 0x06 -> { o.done(0xFD, 0x20, 0); yield true; }
                        default -> { o.error(4002, 16, "Unsupported TDS packet type " + type[0]).done(0xFD, 2, 0); yield true; }
                    };
                    send(out, o.toByteArray());
                    if (!keep) return;
                }
            } catch (IOException | RuntimeException e) {
                // client went away
            } finally {
                open.remove(socket);
                try {
                    if (h2 != null) h2.close();
                } catch (SQLException ignored) {
                }
            }
        }

        private byte[] read(DataInputStream in, int[] type) throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] h = new byte[8];
            do {
                in.readFully(h);
                type[0] = h[0] & 0xFF;
                byte[] d = new byte[((h[2] & 0xFF) << 8 | (h[3] & 0xFF)) - 8];
                in.readFully(d);
                all.write(d);
            } while ((h[1] & 1) == 0);
            return all.toByteArray();
        }

        private void send(OutputStream out, byte[] data) throws IOException {
            int off = 0;
            do {
                int n = Math.min(4088, data.length - off);
                boolean last = off + n == data.length;
                out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0});
                out.write(data, off, n);
                off += n;
            } while (off < data.length);
            out.flush();
        }

        /** Checks login7 user, password and database; answers with a login ack or an error. */
        private boolean login(Tds o, byte[] p) {
            ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            tds71 = b.getInt(4) != 0x70000000;
            byte[] pw = Arrays.copyOfRange(p, b.getShort(44), b.getShort(44) + 2 * b.getShort(46));
            for (int i = 0; i < pw.length; i++) {
                int x = (pw[i] ^ 0xA5) & 0xFF;
                pw[i] = (byte) (x << 4 | x >> 4);
            }
            String user = field(p, b, 40), database = field(p, b, 68);
            // Only the single login and password pair from the StubServers settings is accepted;
            // SQL Server checks against its own logins.
            if (!login.equals(user) || !password.equals(new String(pw, UTF_16LE))) {
                o.error(18456, 14, "Login failed for user '" + user + "'.").done(0xFD, 2, 0);
                return false;
            }
            if (!database.isEmpty() && !database.equalsIgnoreCase(db)) {
                o.error(4060, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.")
                        .done(0xFD, 2, 0);
                return false;
            }
            try {
                h2 = DriverManager.getConnection(h2Url);
            } catch (SQLException e) {
                o.error(4060, 11, e.getMessage()).done(0xFD, 2, 0);
                return false;
            }
            // The packet-size change always reports 4096, whatever size the client asked for in
            // login7, and send splits replies to that size; SQL Server grants the size the client
            // requests.
            o.env(1, db, "master").env(4, "4096", "4096");
            if (tds71) o.b(0xE3).s(8).b(7).b(5).bytes(COLLATION).b(0);
            else o.env(3, "cp1252", "cp1252");
            String product = "Microsoft SQL Server";
            o.b(0xAD).s(10 + 2 * product.length()).b(1).bytes(tds71 ? new byte[]{0x71, 0, 0, 1} : new byte[]{7, 0, 0, 0})
                    .bv(product).bytes(new byte[]{8, 0, 0, 0});
            o.done(0xFD, 0, 0);
            return true;
        }

        private String field(byte[] p, ByteBuffer b, int at) {
            return new String(p, b.getShort(at), 2 * b.getShort(at + 2), UTF_16LE);
        }

        /** Runs each remote procedure call of the request. */
        private void rpc(Tds o, ByteBuffer b) {
            while (b.hasRemaining()) {
                int n = b.getShort() & 0xFFFF;
                String name = n == 0xFFFF ? null : str(b, 2 * n, true);
                int proc = name == null ? b.getShort() : PROCS.getOrDefault(name.toLowerCase(), -1);
                b.getShort(); // option flags
                List<Object> args = new ArrayList<>();
                Integer handle = null;
                try {
                    while (b.hasRemaining() && (b.get(b.position()) & 0xFF) != 0x80 && (b.get(b.position()) & 0xFF) != 0xFF) {
                        b.position(b.position() + 1 + 2 * (b.get() & 0xFF)); // parameter name
                        b.get(); // status
                        args.add(value(b));
                    }
                    switch (proc) {
                        case 10 -> run(o, (String) args.get(0), args.subList(2, args.size()), 0xFF, 1);
                        case 11, 13 -> {
                            prepared.put(handle = nextHandle++, (String) args.get(2));
                            if (proc == 13) run(o, (String) args.get(2), args.subList(3, args.size()), 0xFF, 1);
                        }
                        case 12 -> run(o, prepared.get(((Number) args.get(0)).intValue()), args.subList(1, args.size()), 0xFF, 1);
                        case 15 -> prepared.remove(((Number) args.get(0)).intValue());
                        // Only the five procedures in PROCS are known. Any other call, a stored
                        // procedure included, gets error 2812 where SQL Server would run it.
                        default -> o.error(2812, 16, "Could not find stored procedure '" + (name == null ? proc : name) + "'.");
                    }
                } catch (RuntimeException | SQLException e) {
                    o.error(8144, 16, "Bad call of procedure " + proc + ": " + e).done(0xFF, 3, 0);
                    b.position(b.limit());
                }
                if (b.hasRemaining()) b.get(); // batch separator
                o.b(0x79).i(0);
                if (handle != null) o.b(0xAC).s(0).b(0).b(1).i(0).b(0x26).b(4).b(4).i(handle);
                o.done(0xFE, b.hasRemaining() ? 1 : 0, 0);
            }
        }

        private Object value(ByteBuffer b) throws SQLException {
            int t = b.get() & 0xFF;
            switch (t) {
                case 0x26, 0x68, 0x6D -> { // INTN, BITN, FLTN
                    b.get();
                    int n = b.get() & 0xFF;
                    if (n == 0) return null;
                    if (t == 0x68) return b.get() != 0;
                    if (t == 0x6D) return n == 4 ? (double) b.getFloat() : b.getDouble();
                    return n == 8 ? b.getLong() : n == 4 ? b.getInt() : n == 2 ? b.getShort() : b.get() & 0xFF;
                }
                case 0xE7, 0xA7 -> { // NVARCHAR, VARCHAR
                    b.getShort();
                    collation(b);
                    int n = b.getShort() & 0xFFFF;
                    return n == 0xFFFF ? null : str(b, n, t == 0xE7);
                }
                case 0x63, 0x23 -> { // NTEXT, TEXT
                    b.getInt();
                    collation(b);
                    return str(b, b.getInt(), t == 0x63);
                }
                default -> throw new SQLException("Unsupported parameter type 0x" + Integer.toHexString(t));
            }
        }

        private void collation(ByteBuffer b) {
            if (tds71) b.position(b.position() + 5);
        }

        private String str(ByteBuffer b, int bytes, boolean unicode) {
            String s = new String(b.array(), b.position(), bytes, unicode ? UTF_16LE : Charset.forName("windows-1252"));
            b.position(b.position() + bytes);
            return s;
        }

        /**
         * Runs one statement in H2 and writes its result set or update count, closed by a DONE token
         * ({@code doneToken}, with {@code more} in its status).
         */
        private void run(Tds o, String sql, List<Object> args, int doneToken, int more) {
            if (sql.toUpperCase().contains("@@MAX_PRECISION")) { // jTDS's first query after login
                o.b(0x81).s(1).s(0).s(0).b(0x26).b(4).b(0).b(0xD1).b(4).i(38).done(doneToken, more | 0x10, 1);
                return;
            }
            // Transaction statements are dropped as well, and the H2 connection keeps its default
            // auto-commit. Each statement therefore commits at once, and ROLLBACK undoes nothing,
            // unlike SQL Server.
            if (IGNORED.matcher(sql).matches()) {
                o.done(doneToken, more, 0);
                return;
            }
            try {
                Matcher out = OUTPUT.matcher(sql);
                // Only the single-column OUTPUT INSERTED form with VALUES is rewritten; any other
                // T-SQL goes to H2 as written, under the MODE=MSSQLServer that StubServers sets.
                if (out.matches()) sql = "SELECT " + out.group(2) + " FROM FINAL TABLE (" + out.group(1) + " " + out.group(3) + ")";
                List<Object> bind = new ArrayList<>();
                Matcher m = PARAM.matcher(sql);
                StringBuilder h2sql = new StringBuilder();
                while (m.find()) {
                    bind.add(args.get(Integer.parseInt(m.group(1))));
                    m.appendReplacement(h2sql, "?");
                }
                m.appendTail(h2sql);
                try (PreparedStatement ps = h2.prepareStatement(h2sql.toString())) {
                    for (int i = 0; i < bind.size(); i++) ps.setObject(i + 1, bind.get(i));
                    o.done(doneToken, more | 0x10, ps.execute() ? rows(o, ps.getResultSet()) : ps.getUpdateCount());
                }
            } catch (SQLException | RuntimeException e) {
                // Every H2 failure comes back as error 50000 with H2's own message, not with SQL
                // Server's error number for that case.
                o.error(50000, 16, String.valueOf(e.getMessage())).done(doneToken, more | 2, 0);
            }
        }

        /** Writes COLMETADATA and ROW tokens; returns the row count. */
        private int rows(Tds o, ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            boolean[] isInt = new boolean[n], isText = new boolean[n];
            List<Object[]> rows = new ArrayList<>();
            for (int c = 0; c < n; c++) {
                int t = md.getColumnType(c + 1);
                // All integer types, BIGINT included, are sent as 4-byte INTN columns, while SQL
                // Server sends BIGINT as an 8-byte integer.
                isInt[c] = t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT || t == Types.BIGINT;
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int c = 0; c < n; c++) {
                    Object v = rs.getObject(c + 1);
                    row[c] = v == null ? null : isInt[c] ? (Object) ((Number) v).intValue() : rs.getString(c + 1);
                    if (!isInt[c] && v != null && ((String) row[c]).length() > 4000) isText[c] = true;
                }
                rows.add(row);
            }
            o.b(0x81).s(n);
            for (int c = 0; c < n; c++) {
                o.s(0).s(1); // user type, flags: nullable
                if (isInt[c]) o.b(0x26).b(4);
                else if (isText[c]) o.b(0x63).i(0x7FFFFFFE);
                else o.b(0xE7).s(8000);
                if (!isInt[c] && tds71) o.bytes(COLLATION);
                if (isText[c]) o.s(0); // table name
                o.bv(md.getColumnLabel(c + 1));
            }
            for (Object[] row : rows) {
                o.b(0xD1);
                for (int c = 0; c < n; c++) {
                    Object v = row[c];
                    if (isInt[c]) {
                        if (v == null) o.b(0);
                        else o.b(4).i((Integer) v);
                    } else if (isText[c]) {
                        if (v == null) o.b(0);
                        else o.b(16).bytes(new byte[24]).i(2 * ((String) v).length()).u((String) v);
                    } else {
                        if (v == null) o.s(0xFFFF);
                        else o.s(2 * ((String) v).length()).u((String) v);
                    }
                }
            }
            return rows.size();
        }
    }
}
