/*
 * Stand-in for the office program that answers the app's requests, for tests and manual runs only.
 * It watches savollar and writes one javoblar row for each new request of type 2 (stock of the
 * tovar_id in sorov_izox), 3 (debt "som:val" of the shop kontr_id in sorov_izox) and 5 (HTML report
 * for "dd.MM.yyyy#dd.MM.yyyy#shopId": that shop's orders (type 1) and payments (type 4) in the
 * range, with totals). Orders and payments get no answer.
 */
package stubserver;

import java.math.BigDecimal;
import java.sql.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.StringJoiner;

final class BackOffice {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final Connection db;
    private volatile boolean running = true;

    BackOffice(Connection db) {
        this.db = db;
        TdsServer.daemon("back-office", this::loop);
    }

    void stop() throws SQLException {
        running = false;
        db.close();
    }

    private void loop() {
        int last = 0;
        while (running) {
            try (PreparedStatement ps = db.prepareStatement(
                    "SELECT ID, sorov_turi, sorov_izox FROM savollar WHERE ID > ? ORDER BY ID")) {
                ps.setInt(1, last);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    last = rs.getInt(1);
                    String izox = rs.getString(3), javob = switch (rs.getInt(2)) {
                        case 2 -> one("SELECT qoldigi FROM tovar WHERE tovar_id = ?", izox, "0");
                        case 3 -> one("SELECT qarzi_som, qarzi_val FROM kontragentlar WHERE kontr_id = ?", izox, "0:0");
                        case 5 -> report(izox.split("#"));
                        default -> null;
                    };
                    if (javob != null) {
                        try (PreparedStatement in = db.prepareStatement("INSERT INTO javoblar (sorov_id, javob) VALUES (?, ?)")) {
                            in.setInt(1, last);
                            in.setString(2, javob);
                            in.executeUpdate();
                        }
                    }
                }
                Thread.sleep(100);
            } catch (SQLException | InterruptedException | RuntimeException e) {
                if (running) e.printStackTrace();
                else return;
            }
        }
    }

    /** The first row's columns joined by ':', or {@code none}. */
    private String one(String sql, String key, String none) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, key);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) return none;
            StringJoiner answer = new StringJoiner(":");
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                Object v = rs.getObject(c);
                answer.add(v instanceof BigDecimal d ? plain(d) : String.valueOf(v));
            }
            return answer.toString();
        } catch (SQLDataException e) {
            return none; // key is not a number
        }
    }

    /**
     * Orders hold "agent^shop^dd.MM.yyyy HH:mm:ss^valyuta(0 сўм, 1 $)^savdo^naqd^val^plastik^kurs~"
     * followed by "tovar^soni^narxi@" items; payments hold records
     * "agent^shop^summa^vid(0 нақд, 1 валюта, 2 пластик)^dd.MM.yyyy HH:mm:ss^kurs^izox~".
     */
    private String report(String[] q) throws SQLException {
        LocalDate from = LocalDate.parse(q[0], DAY), to = LocalDate.parse(q[1], DAY);
        StringBuilder rows = new StringBuilder();
        BigDecimal[] sum = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}; // orders сўм, $, payments сўм, $
        try (Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT sorov_turi, sorov_izox FROM savollar WHERE sorov_turi IN (1, 4) ORDER BY ID")) {
            while (rs.next()) {
                boolean order = rs.getInt(1) == 1;
                String izox = rs.getString(2);
                for (String rec : order ? new String[]{izox} : izox.split("~")) {
                    String[] f = rec.split("~")[0].split("\\^");
                    if (f.length < 5 || !f[1].equals(q[2])) continue;
                    String when = f[order ? 2 : 4];
                    LocalDate day = LocalDate.parse(when.substring(0, 10), DAY);
                    if (day.isBefore(from) || day.isAfter(to)) continue;
                    BigDecimal amount = BigDecimal.ZERO;
                    if (order) {
                        for (String item : rec.substring(rec.indexOf('~') + 1).split("@")) {
                            String[] t = item.split("\\^");
                            if (t.length == 3) amount = amount.add(number(t[1]).multiply(number(t[2])));
                        }
                    } else amount = number(f[2]);
                    boolean dollar = f[3].equals("1");
                    int k = (order ? 0 : 2) + (dollar ? 1 : 0);
                    sum[k] = sum[k].add(amount);
                    String kind = order ? "Буюртма" : "Тўлов (" + (f[3].equals("0") ? "нақд" : dollar ? "валюта" : "пластик") + ")";
                    rows.append("<tr><td>").append(when).append("</td><td>").append(kind).append("</td><td>")
                            .append(dollar ? "" : plain(amount)).append("</td><td>").append(dollar ? plain(amount) : "")
                            .append("</td></tr>");
                }
            }
        }
        return "<html><body><h3>Ҳисобот " + q[0] + " - " + q[1] + "</h3><table border=1>"
                + "<tr><th>Сана</th><th>Тури</th><th>Сўм</th><th>$</th></tr>" + rows
                + "<tr><th colspan=2>Жами буюртма</th><th>" + plain(sum[0]) + "</th><th>" + plain(sum[1]) + "</th></tr>"
                + "<tr><th colspan=2>Жами тўлов</th><th>" + plain(sum[2]) + "</th><th>" + plain(sum[3]) + "</th></tr>"
                + "</table></body></html>";
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim().replace(" ", "").replace(",", "."));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String plain(BigDecimal v) {
        return v.stripTrailingZeros().toPlainString();
    }
}
