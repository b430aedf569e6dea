package com.ixteria.dur_novvot_dokon;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixteria.dur_novvot_dokon.MainMenuWindow.MainMenuFragment;
import com.ixteria.dur_novvot_dokon.RegistrWindow.RegistrFragment;

/**
 * Holds every screen in R.id.framelayout_main. It starts with the registration screen while no
 * agent is stored locally, otherwise with the main menu.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the shown screen; replacing it here would
        // throw that state away.
        if (savedInstanceState == null) {
            boolean agent_bor = false;
            try (Cursor cr = Splash.Mal_ulanish(this).getData("SELECT Id FROM " + Splash.tb_agent)) {
                // Any row counts as a stored agent. A failed query leaves agent_bor false, so the
                // registration screen opens.
                agent_bor = cr.getCount() > 0;
            } catch (Exception e) {
                Splash.XATOLIK_YOZISH(e, this);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.framelayout_main, agent_bor ? new MainMenuFragment() : new RegistrFragment())
                    .commit();
        }
    }

    /**
     * Returns kurs from the last row of the kurs table, or "" if there is none.
     */
    public static String getKurs(Context context) {
        String kurs = null;
        // The last row is the one with the highest Id.
        try (Cursor cr = Splash.Mal_ulanish(context).getData("SELECT kurs FROM " + Splash.tb_kurs + " ORDER BY Id DESC LIMIT 1")) {
            if (cr.moveToFirst()) {
                kurs = cr.getString(0);
            }
        } catch (Exception e) {
            Splash.XATOLIK_YOZISH(e, context);
        }
        // No row, a NULL kurs or a failed query all give "".
        return kurs == null ? "" : kurs;
    }
}
