package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.BuyurtmaFragment;
import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import stubserver.StubServers;

/** Shared steps of the tests of the remote jobs: a served, logged-in agent with downloaded data, taps and reads. */
final class Remote {
    static final String OK = "Муваффақиятли текширилди", NO_LINK = "Илтимос алоқани қайтадан текширинг!";

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-ins, the server's agent stored as the login stores it, the main menu with its download prompt accepted. */
    static Activity menu() throws Exception {
        App.serve(ctx(), 0);
        Splash.Mal_ulanish(ctx()).queryData("INSERT INTO " + Splash.tb_agent + " (agent_id, fio, telefon, parol) VALUES ('1', 'Алиев Жасур', '+998901234567', '1234')");
        Activity a = App.launch();
        // This accepts the download prompt, and the OK toast marks the download as done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast(OK);
        return a;
    }

    /** From the main menu: new order for the first shop, the first group's product list. */
    static Fragment_savdo products(Activity a) {
        click(a, R.id.btn_buyurtma);
        Dialog order = ShadowDialog.getLatestDialog();
        order.findViewById(R.id.combo_dokon).performClick();
        pick(0);
        order.findViewById(R.id.btn_saqlash).performClick();
        App.waitUntil(() -> App.screen(a) instanceof BuyurtmaFragment);
        RecyclerView groups = a.findViewById(R.id.brend_recyclerview);
        // The server's data holds three groups.
        App.waitUntil(() -> groups.getAdapter().getItemCount() == 3);
        row(groups, 0).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Fragment_savdo);
        return (Fragment_savdo) App.screen(a);
    }

    /** Waits for the toast and forgets it. */
    static void toast(String text) {
        App.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The reset means a later wait for the same text cannot match this toast.
        ShadowToast.reset();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // This runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static int icon(ImageView view) {
        // It returns the drawable's resource id, for comparison with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A list row, after laying the list out. */
    static View row(RecyclerView list, int i) {
        // Rows exist only after a layout, done here in a fixed 480 × 2000 px area.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    /** Taps a row of the shop list dialog (its rows answer touches, not clicks). */
    static void pick(int i) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        View child = row(list, i);
        // The touch lands 5 px inside the row, and the up follows the down by 10 ms.
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first column of the first row of a local query. */
    static String local(String sql) {
        try (Cursor c = Splash.Mal_ulanish(ctx()).getData(sql)) {
            // It returns null when the query gives no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs SQL on the stand-in server's data. */
    static void server(String sql) throws Exception {
        try (Connection c = StubServers.db()) {
            c.createStatement().execute(sql);
        }
    }

    /** The sorov_izox of the latest request of a type on the server, or null. */
    static String request(int type) throws Exception {
        // Newest first, so the first row is the latest request.
        return server("SELECT sorov_izox FROM savollar WHERE sorov_turi = ? ORDER BY ID DESC", type);
    }

    /** The back office's answer to the latest request of a type. */
    static String answer(int type) throws Exception {
        return server("SELECT javob FROM javoblar WHERE sorov_id = (SELECT MAX(ID) FROM savollar WHERE sorov_turi = ?)", type);
    }

    private static String server(String sql, int type) throws Exception {
        try (Connection c = StubServers.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, type);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The sessions open on the stand-in server: each connection of the app holds one while it is open. */
    static int sessions() {
        // The count includes this query's own session in every call alike, so the counts compare
        // with each other.
        try (Connection c = StubServers.db(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The app has closed its connections within a few seconds (a leaked socket closes by itself only once collected). */
    static void closed(int open) throws Exception {
        // This polls every 20 ms, up to 150 times, which is about 3 s.
        for (int i = 0; i < 150 && sessions() > open; i++) Thread.sleep(20);
        assertTrue("a connection was left open", sessions() <= open);
    }
}
