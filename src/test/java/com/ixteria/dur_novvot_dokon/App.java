package com.ixteria.dur_novvot_dokon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/** Runs the app as its users do, from Splash, and reads what its screens show. */
public final class App {
    /** A fresh start: no cached helper over an earlier test's database. */
    public static void reset() {
        Splash.databaseHelper = null;
    }

    /**
     * Starts the stand-in servers of stubs/ on free ports (the version server on httpPort) and
     * stores their settings in the local sozlama table, as the settings dialog does.
     */
    public static void serve(Context context, int httpPort) throws Exception {
        // Both properties must be set before start(), which reads them. "0" means any free port.
        System.setProperty("stub.sqlPort", "0");
        System.setProperty("stub.httpPort", String.valueOf(httpPort));
        // ports[0] is used below as the SQL server's port.
        int[] ports = StubServers.start();
        // The tables must exist before the settings row can be inserted.
        Splash.createTables(context);
        Splash.Mal_ulanish(context).queryData("127.0.0.1:" + ports[0], StubServers.db, StubServers.login,
                StubServers.password, "INSERT INTO " + Splash.tb_sozlama + " (ip, nomi, login, parol) VALUES (?, ?, ?, ?)");
    }

    /** Runs the main looper until the condition holds (background AsyncTasks go on meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        // Conditions that hold at once return after one looper pass; otherwise the wait ends after
        // 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs work posted to the main thread, such as results delivered from background
            // tasks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives background threads time between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts Splash, waits for its version check and starts the activity that it opens. */
    public static Activity launch() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the slot keeps the one that
        // was seen.
        waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Class<? extends Activity> type;
        try {
            // The class is resolved by name, as Splash may open MainActivity or Yangilash_oyna.
            type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Built with the captured intent, so its extras reach the activity.
        Activity activity = Robolectric.buildActivity(type, next[0]).setup().get();
        // Runs the fragment transaction committed in onCreate, so screen() finds the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment shown in R.id.framelayout_main. */
    public static Fragment screen(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.framelayout_main);
    }

    /** The visible texts of a view tree, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped with everything beneath it.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditTexts and Buttons are TextViews too; empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
