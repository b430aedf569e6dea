/*
 * Tests the login on the registration screen against the servers started in setUp. A known phone
 * and password are stored in the local agent table and open the main menu. Bad input is refused
 * with a field error or a toast and leaves nothing stored.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;
import com.ixteria.dur_novvot_dokon.RegistrWindow.RegistrFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity a;
    private EditText phone, parol;

    @Before
    public void setUp() throws Exception {
        App.reset();
        App.serve(Remote.ctx(), 0);
        a = App.launch();
        phone = a.findViewById(R.id.edt_login);
        parol = a.findViewById(R.id.edt_parol);
        ImageView wifi = a.findViewById(R.id.btn_sozlama);
        // Each test begins only once the settings button shows the connected icon.
        App.waitUntil(() -> Remote.icon(wifi) == R.drawable.ic_wifi_true);
    }

    @After
    public void tearDown() throws Exception {
        // The servers are stopped so that the next test can start its own.
        StubServers.stop();
    }

    @Test
    public void serverAgentLogsInIsStoredAndMenuOpens() {
        phone.setText("+998901234567");
        parol.setText("1234");
        Remote.click(a, R.id.btn_kirish);
        App.waitUntil(() -> App.screen(a) instanceof MainMenuFragment);
        assertEquals("1 Алиев Жасур +998901234567 1234", Remote.local("SELECT agent_id || ' ' || fio || ' ' || telefon || ' ' || parol FROM " + Splash.tb_agent));
    }

    @Test
    public void loginEndingAfterTheScreenIsRecreatedStoresTheAgentWithoutCrashing() {
        phone.setText("+998901234567");
        parol.setText("1234");
        a.findViewById(R.id.btn_kirish).performClick();
        // Recreating the activity while the login runs checks that its result is still stored when
        // it finishes after its first screen is gone.
        a.recreate();
        Remote.toast(Remote.OK);
        assertEquals("1 +998901234567", Remote.local("SELECT agent_id || ' ' || telefon FROM " + Splash.tb_agent));
    }

    @Test
    public void shortPhoneEmptyPasswordAndUnknownAgentAreRefused() {
        // An empty phone and one a digit short of the 13 characters used below both get the same
        // phone error.
        for (String p : new String[]{"", "+99890123456"}) {
            phone.setText(p);
            parol.setText("1234");
            Remote.click(a, R.id.btn_kirish);
            assertEquals(a.getString(R.string.question_telefon_raqam_no_enough), phone.getError());
        }
        phone.setText("+998901234567");
        parol.setText("");
        Remote.click(a, R.id.btn_kirish);
        assertEquals(a.getString(R.string.question_parol_empty), parol.getError());

        parol.setText("4321");
        Remote.click(a, R.id.btn_kirish);
        // A wrong password for a known phone is refused by the server, and both the screen and the
        // agent table stay as they were.
        Remote.toast("Телефон рақами ёки парол нотўғри!");
        assertTrue(App.screen(a) instanceof RegistrFragment);
        assertNull(Remote.local("SELECT agent_id FROM " + Splash.tb_agent));
    }
}
