/*
 * Checks the first launch: it lands in MainActivity on the registration screen, creates the tables
 * with the turi and tur columns and stores the default PIN 0000. Once an agent row exists, a new
 * MainActivity opens the main menu instead.
 */
package com.ixteria.dur_novvot_dokon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;
import com.ixteria.dur_novvot_dokon.RegistrWindow.RegistrFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before
    public void setUp() {
        App.reset();
    }

    @Test
    public void launchMakesSchemaAndOpensLoginWithoutAgentAndMenuWithOne() {
        Activity main = App.launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(App.screen(main) instanceof RegistrFragment);
        DatabaseHelper db = Splash.Mal_ulanish(main);
        assertTrue(db.isFieldExist(Splash.tb_zakaz, "turi"));
        assertTrue(db.isFieldExist(Splash.tb_tolov, "tur"));
        assertEquals("0000", main.getSharedPreferences("user", Context.MODE_PRIVATE).getString("pass_key", ""));

        // The agent row alone decides the start screen, seen by building a second MainActivity
        // over the same database.
        db.queryData("INSERT INTO " + Splash.tb_agent + " (agent_id, fio) VALUES ('1', 'Агент')");
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(App.screen(again) instanceof MainMenuFragment);
    }
}
