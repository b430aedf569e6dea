/*
 * Robolectric tests of the connection-settings dialog, opened from the login screen's gear, the
 * main menu's wifi icon and the product list's check button. tearDown stops the stub servers after
 * every test. Assertions compare the local settings table, read through ROW, with the values typed
 * into the dialog, so they show when a check or save writes the row and when a refused or failed
 * one leaves it alone. The fill and save helpers use ip, which each test sets first.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixteria.dur_novvot_dokon.BuyurtmaFragment.TabLayout.Savdo.Fragment_savdo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    /**
     * Joins the row count with the four stored fields, so one assertEquals proves the table holds
     * exactly one row and what that row holds, as in "1 <ip> <db> sa <password>".
     */
    private static final String ROW = "SELECT COUNT(*) || ' ' || ip || ' ' || nomi || ' ' || login || ' ' || parol FROM " + Splash.tb_sozlama;
    /**
     * Puts 'eski' in the stored database name, so only a later write by the dialog can bring back
     * the expected row.
     */
    private static final String STALE = "UPDATE " + Splash.tb_sozlama + " SET nomi = 'eski'";
    private String ip;

    @Before
    public void setUp() {
        App.reset();
    }

    @After
    public void tearDown() throws Exception {
        StubServers.stop();
    }

    @Test
    public void loginGearChecksAndSavesOneRowRefusesEmptyFieldsAndWrongPassword() throws Exception {
        App.serve(Remote.ctx(), 0);
        ip = Remote.local("SELECT ip FROM " + Splash.tb_sozlama);
        // row is what ROW must return after a good write; stale is the same string with the name
        // 'eski', as STALE leaves it.
        String row = "1 " + ip + " " + StubServers.db + " sa " + StubServers.password, stale = row.replace(StubServers.db, "eski");
        Splash.Mal_ulanish(Remote.ctx()).queryData(STALE);
        Activity a = App.launch();
        ImageView gear = a.findViewById(R.id.btn_sozlama);
        // Waits until the most recent dialog is closed, so the dialog fetched after the gear click
        // is the settings one.
        App.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        gear.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        Remote.type(d, R.id.edt_ip_adress, "");
        d.findViewById(R.id.btn_save).performClick();
        assertEquals("IP adress ni kiriting!", ((EditText) d.findViewById(R.id.edt_ip_adress)).getError());
        fill(d, StubServers.password);
        // An empty name makes the check button refuse too: the error is set, the dialog stays open
        // and the table still holds stale.
        Remote.type(d, R.id.edt_database_name, "");
        d.findViewById(R.id.btn_check_connect).performClick();
        assertEquals("Baza nomini kiriting!", ((EditText) d.findViewById(R.id.edt_database_name)).getError());
        assertTrue(d.isShowing());
        assertEquals(stale, Remote.local(ROW));

        // A check with correct values shows the success toast and also writes the row, not only
        // tests the link.
        fill(d, StubServers.password);
        d.findViewById(R.id.btn_check_connect).performClick();
        Remote.toast("Мувоффақиятли текширилди");
        assertEquals(row, Remote.local(ROW));
        Splash.Mal_ulanish(Remote.ctx()).queryData(STALE);
        save(gear, StubServers.password, R.drawable.ic_wifi_true);
        Remote.toast("Мувоффақиятли текширилди");
        assertEquals(row, Remote.local(ROW));

        // With a wrong password the icon turns to the false state and the row keeps the values of
        // the last good save.
        save(gear, "xato", R.drawable.ic_wifi_false);
        Remote.toast(Remote.NO_LINK);
        assertEquals(row, Remote.local(ROW));
    }

    @Test
    public void loginGearShowsTheSavedSettingsAndSavingThemUnchangedKeepsThem() throws Exception {
        App.serve(Remote.ctx(), 0);
        String row = Remote.local(ROW);
        Activity a = App.launch();
        ImageView gear = a.findViewById(R.id.btn_sozlama);
        App.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        gear.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog opens filled with the stored values; saving them unchanged must still pass
        // the check and leave the row as it was.
        assertEquals(row, "1 " + text(d, R.id.edt_ip_adress) + " " + text(d, R.id.edt_database_name) + " "
                + text(d, R.id.edt_login_s) + " " + text(d, R.id.edt_parol_s));
        d.findViewById(R.id.btn_save).performClick();
        Remote.toast("Мувоффақиятли текширилди");
        assertEquals(R.drawable.ic_wifi_true, Remote.icon(gear));
        assertEquals(row, Remote.local(ROW));
    }

    @Test
    public void menuWifiIconAndProductListCheckIconShowSaveResult() throws Exception {
        Activity a = Remote.menu();
        ip = Remote.local("SELECT ip FROM " + Splash.tb_sozlama);
        ImageView wifi = a.findViewById(R.id.btn_wifi);
        save(wifi, StubServers.password, R.drawable.ic_wifi_true);
        save(wifi, "xato", R.drawable.ic_wifi_false);
        Remote.products(a);
        save(Fragment_savdo.btn_chek, StubServers.password, R.drawable.ic_wifi_true);
        save(Fragment_savdo.btn_chek, "xato", R.drawable.ic_wifi_false);
    }

    private static String text(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    private void fill(Dialog d, String parol) {
        Remote.type(d, R.id.edt_ip_adress, ip);
        Remote.type(d, R.id.edt_database_name, StubServers.db);
        Remote.type(d, R.id.edt_login_s, StubServers.login);
        Remote.type(d, R.id.edt_parol_s, parol);
    }

    /**
     * Opens the dialog from icon and saves the stub values with parol. The dialog must close at
     * once, even for a wrong password; the outcome shows later as the icon's drawable, hence the
     * wait for shown.
     */
    private void save(ImageView icon, String parol, int shown) {
        icon.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        fill(d, parol);
        d.findViewById(R.id.btn_save).performClick();
        assertFalse(d.isShowing());
        App.waitUntil(() -> Remote.icon(icon) == shown);
    }
}
