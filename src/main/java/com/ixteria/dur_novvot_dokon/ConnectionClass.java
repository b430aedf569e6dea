package com.ixteria.dur_novvot_dokon;

import android.os.StrictMode;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a jTDS connection to the SQL Server at ip (host or host:port), database nomi. Returns
 * null when it cannot connect; callers treat that as "no connection".
 */
public class ConnectionClass {
    public Connection CONN(String ip, String nomi, String login, String parol) {
        // Lifts StrictMode's network ban for the calling thread, so getConnection does not throw
        // NetworkOnMainThreadException when this runs on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // This timeout is process-wide for DriverManager; an unreachable server fails after 15
            // seconds, not later.
            DriverManager.setLoginTimeout(15);
            return DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + "/" + nomi, login, parol);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
