/*
 * Robolectric tests of the settings screen, reached through the gear after OrderScreenTest.seed
 * and a launch: the agent header, the sale-type dialog, the four-digit PIN screen and log-out.
 * Each test starts from App.reset. Results are read straight from the "user" preferences and the
 * local database, and screens are told apart by the fragment that App.screen returns.
 */
package com.ixteria.dur_novvot_dokon;

import static com.ixteria.dur_novvot_dokon.OrderScreenTest.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import com.ixteria.dur_novvot_dokon.RegistrWindow.RegistrFragment;
import com.ixteria.dur_novvot_dokon.SettingsWindow.Parol_ozg;
import com.ixteria.dur_novvot_dokon.SettingsWindow.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    final SharedPreferences user = ctx().getSharedPreferences("user", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        App.reset();
    }

    /**
     * Shared entry for both tests; returns only once SettingsFragment is on screen.
     */
    static Activity settings() {
        OrderScreenTest.seed("0", "0");
        Activity a = App.launch();
        a.findViewById(R.id.btn_sozlama).performClick();
        App.waitUntil(() -> App.screen(a) instanceof SettingsFragment);
        return a;
    }

    /**
     * Clicks each key in order, as a user typing on the PIN pad.
     */
    static void keys(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
    }

    @Test
    public void agentShownSaleTypeSavedCodeTypedErasedAndSaved() {
        Activity a = settings();
        assertTrue(App.texts(App.screen(a).getView()).startsWith("Созламалар\nАлиев Жасур\n+998901234567\n"));

        a.findViewById(R.id.sotuv_turi).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) d.findViewById(R.id.radio_agent)).isChecked());
        d.findViewById(R.id.radio_sklad).performClick();
        d.findViewById(R.id.btn_saqlash).performClick();
        assertFalse(d.isShowing());
        // Choosing sklad stores "1" under savdo_turi, and reopening the dialog shows it checked.
        assertEquals("1", user.getString("savdo_turi", ""));
        a.findViewById(R.id.sotuv_turi).performClick();
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio_sklad)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        a.findViewById(R.id.btn_parol_ozg).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Parol_ozg);
        assertTrue(App.texts(App.screen(a).getView()).contains("Паролни ўзгартириш\n0\n0\n0\n0\n1\n"));
        // x erases one digit: four x clear the shown 0000, then 1, 2, x, 5, 3 leaves 153, and ok
        // on three digits must be refused, keeping 0000.
        keys(a, R.id.btn_x, R.id.btn_x, R.id.btn_x, R.id.btn_x, R.id.btn_bir, R.id.btn_ikki, R.id.btn_x, R.id.btn_besh, R.id.btn_uch, R.id.btn_ok);
        App.waitUntil(() -> App.texts(a.getWindow().getDecorView()).contains("Парол тортадан кам бўлмаслиги шарт"));
        assertTrue(App.texts(App.screen(a).getView()).contains("Паролни ўзгартириш\n1\n5\n3\n1\n"));
        assertEquals("0000", user.getString("pass_key", ""));
        // 0 fills the fourth slot; the result 1530 shows the 9 is not taken once four digits are
        // in.
        keys(a, R.id.btn_nol, R.id.btn_toqqiz, R.id.btn_ok);
        assertEquals("1530", user.getString("pass_key", ""));
        assertTrue(ShadowToast.showedToast("Парол сақланди"));
        App.waitUntil(() -> App.screen(a) instanceof SettingsFragment);

        a.findViewById(R.id.btn_parol_ozg).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Parol_ozg);
        // Erasing stores an empty pass_key rather than removing the key, and returns to settings;
        // the reopened screen then shows the keypad right after the title, with no digits.
        a.findViewById(R.id.btn_ochirish).performClick();
        App.waitUntil(() -> App.screen(a) instanceof SettingsFragment);
        assertEquals("", user.getString("pass_key", null));
        a.findViewById(R.id.btn_parol_ozg).performClick();
        App.waitUntil(() -> App.screen(a) instanceof Parol_ozg);
        assertTrue(App.texts(App.screen(a).getView()).contains("Паролни ўзгартириш\n1\n2\n3\n"));
    }

    @Test
    public void logOutClearsPreferencesAndDatabaseAndStartsAgain() {
        Activity a = settings();
        // Log-out asks twice; after both yes answers, preferences are emptied, the database file
        // is gone, and Splash then MainActivity are started in that order.
        a.findViewById(R.id.btn_log_out).performClick();
        OrderScreenTest.yes();
        OrderScreenTest.yes();
        assertTrue(user.getAll().isEmpty());
        assertFalse(ctx().getDatabasePath(Splash.data_name).exists());
        assertEquals(Splash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A fresh launch rebuilds the defaults: registration screen, PIN 0000 and an empty agent
        // table.
        Activity again = App.launch();
        assertTrue(App.screen(again) instanceof RegistrFragment);
        assertEquals("0000", user.getString("pass_key", ""));
        assertEquals("", OrderScreenTest.one("SELECT * FROM agent"));
    }
}
